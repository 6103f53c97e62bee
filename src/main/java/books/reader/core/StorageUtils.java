/*
 * Builds the app's paths under the external storage directory and creates its folders.
 */
package books.reader.core;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage: khosach/books for books, khosach/data for the catalog.
 */
public class StorageUtils {
    /**
     * Computed when the class loads, and again by createDirs.
     */
    public static String dataDir = rootDir() + "/data";

    public static String rootDir() {
        return Environment.getExternalStorageDirectory().toString() + "/khosach";
    }

    public static File booksDir() {
        return new File(rootDir() + "/books");
    }

    /**
     * A book's folder: books/&lt;id without ".epub"&gt;.
     */
    public static File bookFolder(String id) {
        // Strips the five characters of ".epub", so "abc.epub" and "abc" both map to books/abc.
        return new File(booksDir(), id.endsWith(".epub") ? id.substring(0, id.length() - 5) : id);
    }

    /**
     * Makes the data and books folders and says whether both exist.
     */
    public static boolean createDirs() {
        dataDir = rootDir() + "/data";
        File data = new File(dataDir);
        data.mkdirs();
        booksDir().mkdirs();
        // mkdirs returns false for a folder that is already there, so the result is checked with
        // isDirectory instead.
        return data.isDirectory() && booksDir().isDirectory();
    }
}
