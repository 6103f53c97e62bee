/*
 * Keeps the set of ids in the user's own list, in memory in books and in preferences under
 * "myList". add and remove change the set and save only when it actually changed. load reads the
 * saved set into a new synchronized set for the caller.
 */
package books.reader.core;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * "Sách của tôi": the ids of the listener's own books, kept in the app's "khosach" preferences.
 */
public class MyBookList {
    public static Set<String> books = Collections.synchronizedSet(new HashSet<String>());

    public static Set<String> load(Context context) {
        // The stored set is copied into a new HashSet rather than used directly.
        return Collections.synchronizedSet(new HashSet<String>(context.getSharedPreferences("khosach",
                Context.MODE_PRIVATE).getStringSet("myList", new HashSet<String>())));
    }

    /**
     * Adds the book; false when it is already there.
     */
    public static boolean add(Context context, Book book) {
        if (!books.add(book.id)) return false;
        save(context);
        return true;
    }

    public static boolean remove(Context context, Book book) {
        if (!books.remove(book.id)) return false;
        save(context);
        return true;
    }

    public static boolean contains(Book book) {
        return books.contains(book.id);
    }

    private static void save(Context context) {
        // Iterating a synchronized set needs its lock, so the copy is made while holding it.
        synchronized (books) {
            context.getSharedPreferences("khosach", Context.MODE_PRIVATE).edit()
                    .putStringSet("myList", new HashSet<String>(books)).commit();
        }
    }
}
