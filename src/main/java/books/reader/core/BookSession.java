/*
 * Keeps one Back stack of PendingActions for the whole process. Each push helper encodes one kind
 * of screen. push skips a step equal to the top, so reopening the current screen doesn't stack up.
 */
package books.reader.core;

import java.util.ArrayList;

/**
 * What was shown, newest last. The top is what is shown now; showing it again adds nothing.
 */
public class BookSession {
    private static final ArrayList<PendingAction> stack = new ArrayList<PendingAction>();

    public static void pushGenre(String genre) {
        push(new PendingAction(0, genre, ""));
    }

    public static void pushBook(String bookId) {
        push(new PendingAction(1, bookId, ""));
    }

    public static void pushSearch(int searchType, String query) {
        push(new PendingAction(2, Integer.toString(searchType), query));
    }

    public static void pushAuthor(String author) {
        push(new PendingAction(3, author, ""));
    }

    public static synchronized boolean isEmpty() {
        return stack.isEmpty();
    }

    /**
     * Drops what is shown now and hands back the step before it, which the caller reopens and so
     * pushes again; null when there is none.
     */
    public static synchronized PendingAction pop() {
        // Example: [genre A, book X] drops book X, then removes and returns genre A. The stack
        // stays empty until the caller reopens genre A and pushes it back.
        if (!stack.isEmpty()) stack.remove(stack.size() - 1);
        if (stack.isEmpty()) return null;
        return stack.remove(stack.size() - 1);
    }

    private static synchronized void push(PendingAction action) {
        // Only the top is compared, so an equal step further down is added again.
        if (stack.isEmpty() || !stack.get(stack.size() - 1).sameAs(action)) stack.add(action);
    }
}
