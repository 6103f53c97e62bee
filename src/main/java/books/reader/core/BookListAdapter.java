/*
 * Shows each Book in the list as one line of text that combines its title, author and a status
 * word.
 */
package books.reader.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row a book: its title, author and whether it is here, queued or not here.
 */
public class BookListAdapter extends ArrayAdapter<Book> {
    /**
     * Indexed by Book.status: the entries are for 0, 1 and 2, in that order.
     */
    private static final String[] STATUS = {"đã có", "chưa tải", "đang chờ tải"};

    public BookListAdapter(Context context, ArrayList<Book> books) {
        super(context, android.R.layout.simple_list_item_1, books);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of simple_list_item_1 is a TextView, so the cast holds; super handles view
        // reuse, and the text it sets is then replaced.
        TextView row = (TextView) super.getView(position, convertView, parent);
        Book book = getItem(position);
        row.setText(book.title + " - " + book.author + " - " + STATUS[book.status]);
        return row;
    }
}
