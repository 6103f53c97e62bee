/*
 * Holds the ordered queue of book ids to download and mirrors it in preferences after every
 * change. restore refills it at start, enqueue and dequeue change it and save it, and peek reads
 * the head. The methods synchronize on the class, and the list itself is synchronized for callers
 * that read pending directly.
 */
package books.reader.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The ids of books waiting to be downloaded, in order, kept in the app's "khosach" preferences
 * so that a restart resumes them. Used from the download thread too.
 */
public class DownloadQueue {
    public static final List<String> pending = Collections.synchronizedList(new ArrayList<String>());

    public static synchronized void restore(Context context) {
        pending.clear();
        String saved = context.getSharedPreferences("khosach", Context.MODE_PRIVATE).getString("queue", "");
        // An empty saved string would split into a single "" id, hence the check; "a\nb" restores
        // as a, then b.
        if (!saved.equals("")) pending.addAll(Arrays.asList(saved.split("\n")));
    }

    public static synchronized void enqueue(Context context, String id) {
        // An id that is already queued keeps its place and is not added twice.
        if (!pending.contains(id)) pending.add(id);
        save(context);
    }

    /**
     * The next id, or "" when the queue is empty.
     */
    public static synchronized String peek() {
        return pending.isEmpty() ? "" : pending.get(0);
    }

    public static synchronized void dequeue(Context context, String id) {
        pending.remove(id);
        save(context);
    }

    private static void save(Context context) {
        context.getSharedPreferences("khosach", Context.MODE_PRIVATE).edit()
                .putString("queue", String.join("\n", pending)).commit();
    }
}
