/*
 * One immutable Back-stack step: a type code and two strings, compared by value.
 */
package books.reader.core;

/**
 * One step of the Back stack: type 0 genre list, 1 book, 2 search (value = search type as a
 * number, text = query), 3 author list.
 */
public class PendingAction {
    public final int type;
    public final String value;
    public final String text;

    public PendingAction(int type, String value, String text) {
        this.type = type;
        this.value = value;
        this.text = text;
    }

    boolean sameAs(PendingAction other) {
        // Equal when all three fields match; BookSession's helpers pass "" as text rather than
        // null.
        return type == other.type && value.equals(other.value) && text.equals(other.text);
    }
}
