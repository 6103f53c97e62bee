/*
 * Lists chapter titles from the list it was given; ArrayAdapter shows that same list object.
 */
package books.reader.core;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The open book's chapter titles.
 */
public class ChapterAdapter extends ArrayAdapter<String> {
    public ChapterAdapter(Context context, ArrayList<String> chapters) {
        super(context, android.R.layout.simple_list_item_1, chapters);
    }

    /**
     * Call this after the chapters list has changed in place, e.g. through Book.loadChapters, so
     * the list is redrawn.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
