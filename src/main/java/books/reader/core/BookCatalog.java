/*
 * Parses the tab-separated catalog into Books, checks each against its folder and gives it its
 * saved progress. It also collects the distinct genres and authors for the pickers. byGenre and
 * byAuthor then filter that list by an exact name, and ALL means no filter.
 */
package books.reader.core;

import android.content.Context;

import java.util.ArrayList;

/**
 * The book list: dataDir/catalog.txt, one book a line, tab-separated: id, title, author, genre,
 * format (1 text read by TTS, 2 MP3).
 */
public class BookCatalog {
    /**
     * This is the entry put first in both name lists; byGenre and byAuthor treat it as matching
     * every book.
     */
    public static final String ALL = "tất cả";

    /**
     * Reads the catalog (an empty list when there is none) and refills the genre and author names,
     * "tất cả" first, then each name once.
     */
    public static ArrayList<Book> loadAll(Context context, ArrayList<String> genreNames,
                                          ArrayList<String> authorNames) {
        ArrayList<Book> books = new ArrayList<Book>();
        ArrayList<String> genres = new ArrayList<String>();
        ArrayList<String> authors = new ArrayList<String>();
        genres.add(ALL);
        authors.add(ALL);
        for (String line : FileUtils.readLines(StorageUtils.dataDir + "/catalog.txt")) {
            String[] fields = line.split("\t");
            // Lines with fewer than five fields are skipped, and any extra fields are ignored.
            if (fields.length < 5) continue;
            Book book;
            try {
                book = new Book(fields[0].trim(), fields[1].trim(), fields[2].trim(), fields[3].trim(),
                        Integer.parseInt(fields[4].trim()));
            } catch (NumberFormatException e) {
                // A non-numeric format skips only this line instead of failing the whole load.
                continue;
            }
            book.updateStatus();
            book.loadProgress();
            books.add(book);
            // List.contains keeps first-seen order and compares names exactly, case included.
            if (!genres.contains(book.genre)) genres.add(book.genre);
            if (!authors.contains(book.author)) authors.add(book.author);
        }
        // The caller's lists are replaced only after the whole file has been read.
        genreNames.clear();
        genreNames.addAll(genres);
        authorNames.clear();
        authorNames.addAll(authors);
        return books;
    }

    public static ArrayList<Book> byGenre(ArrayList<Book> books, String genre) {
        ArrayList<Book> result = new ArrayList<Book>();
        for (Book b : books) if (genre.equals(ALL) || b.genre.equals(genre)) result.add(b);
        return result;
    }

    public static ArrayList<Book> byAuthor(ArrayList<Book> books, String author) {
        ArrayList<Book> result = new ArrayList<Book>();
        for (Book b : books) if (author.equals(ALL) || b.author.equals(author)) result.add(b);
        return result;
    }
}
