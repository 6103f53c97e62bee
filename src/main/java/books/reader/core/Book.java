/*
 * Models one catalog book and ties it to its folder on storage and to its saved reading state.
 * files lists the folder's chapter files for the book's format, sorted, and both updateStatus and
 * loadChapters build on it. getChapterText reads by index from the list that loadChapters filled,
 * so loadChapters must run first. Progress and last-opened time live under per-book keys in shared
 * preferences: loadProgress reads them, and savePosition and setLastOpened write them back. sort
 * and filter change a list of books in place.
 */
package books.reader.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvaro.khosach.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A book of the catalog and its files in books/&lt;id without ".epub"&gt;: format 1 reads the folder's
 * .txt files by TTS, format 2 plays its .mp3 files, one a chapter, in name order. Status 0 ready,
 * 1 not here, 2 queued or downloading. Progress is kept in the app's "khosach" preferences.
 */
public class Book {
    public String id;
    public String title;
    public String author;
    public String genre;
    public int format;
    /**
     * Stays 1 until updateStatus looks at the folder; updateStatus only ever sets 0 or 1, so it
     * overwrites a queued 2.
     */
    public int status = 1;
    public ArrayList<String> chapters = new ArrayList<String>();
    public ArrayList<String> audioFiles = new ArrayList<String>();
    public int currentChapter = 0;
    public int position = 0;
    public long lastOpened = 0;
    /**
     * Runs parallel to chapters: index i of both lists is the same file, and getChapterText relies
     * on that.
     */
    private final ArrayList<File> chapterFiles = new ArrayList<File>();

    public Book(String id, String title, String author, String genre, int format) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.genre = genre;
        this.format = format;
    }

    public File folder() {
        return StorageUtils.bookFolder(id);
    }

    private File[] files() {
        final String extension = format == 2 ? ".mp3" : ".txt";
        File[] files = folder().listFiles((dir, name) -> name.toLowerCase().endsWith(extension));
        // listFiles gives null when the folder is missing or is not a directory, and that counts
        // as no chapters.
        if (files == null) return new File[0];
        // Files are ordered by comparing path text, so 001.txt comes before 002.txt, but 10.mp3
        // comes before 2.mp3.
        Arrays.sort(files);
        return files;
    }

    public void updateStatus() {
        status = files().length > 0 ? 0 : 1;
    }

    public void loadChapters() {
        chapters.clear();
        audioFiles.clear();
        chapterFiles.clear();
        for (File file : files()) {
            chapterFiles.add(file);
            // Drops the extension, so "001.txt" becomes "001"; the extension filter guarantees the
            // name has a dot.
            chapters.add(file.getName().substring(0, file.getName().lastIndexOf('.')));
            if (format == 2) audioFiles.add(file.getAbsolutePath());
        }
    }

    public String getChapterText(int chapter) {
        try {
            return new String(Files.readAllBytes(chapterFiles.get(chapter).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static SharedPreferences preferences() {
        return MainActivity.appContext.getSharedPreferences("khosach", Context.MODE_PRIVATE);
    }

    public void loadProgress() {
        // Each key carries the id, e.g. "chapter_abc" for id "abc"; a book that was never saved
        // reads as chapter 0, position 0.
        currentChapter = preferences().getInt("chapter_" + id, 0);
        position = preferences().getInt("position_" + id, 0);
        lastOpened = preferences().getLong("opened_" + id, 0);
    }

    /**
     * Keeps the current chapter and the given position in it.
     */
    public void savePosition(int position) {
        this.position = position;
        // Stores currentChapter as it is at this moment, so set it before saving the position;
        // apply writes in the background.
        preferences().edit().putInt("chapter_" + id, currentChapter).putInt("position_" + id, position).apply();
    }

    public void setLastOpened(long time) {
        lastOpened = time;
        preferences().edit().putLong("opened_" + id, time).apply();
    }

    /**
     * The most recently opened first, then by title.
     */
    public static void sort(ArrayList<Book> books) {
        // Negating lastOpened puts larger, later times first; books never opened have 0, fall last
        // and are ordered by title in String's case-sensitive order.
        Collections.sort(books, Comparator.comparingLong((Book b) -> -b.lastOpened)
                .thenComparing(b -> b.title));
    }

    /**
     * Keeps the books whose author (type 0) or title (type 1) contains the text, ignoring case.
     */
    public static void filter(ArrayList<Book> books, int type, String text) {
        String wanted = text.toLowerCase();
        for (Iterator<Book> it = books.iterator(); it.hasNext(); ) {
            Book b = it.next();
            // Any type other than 0 matches on title; empty text keeps every book, since every
            // string contains "".
            if (!(type == 0 ? b.author : b.title).toLowerCase().contains(wanted)) it.remove();
        }
    }

    public static void delete(Book book) {
        // The book's saved progress in preferences is left as it is.
        FileUtils.deleteRecursively(book.folder());
        book.status = 1;
    }
}
