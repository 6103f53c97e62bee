/*
 * Small file helpers for the book code: extracting a zip into a folder, reading a text file as
 * lines, copying a stream and deleting a folder tree. Failures show up as a return value or an
 * empty result rather than an exception, except in copy.
 */
package books.reader.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Extracts the zip file into the folder and says whether it worked.
     */
    public static boolean unzip(String folder, String zip) {
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                // Entry names are taken relative to the folder, so "a/b.txt" lands in
                // folder/a/b.txt.
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made first, because a file's entry may come without an
                    // entry for its directory.
                    target.getParentFile().mkdirs();
                    try (OutputStream output = new FileOutputStream(target)) {
                        copy(input, output);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Any entries extracted before the failure stay on disk.
            return false;
        }
    }

    /**
     * The file's lines, UTF-8; empty when it can't be read.
     */
    public static ArrayList<String> readLines(String path) {
        try {
            return new ArrayList<String>(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A missing file reads as no lines, which the catalog treats as an empty list.
            return new ArrayList<String>();
        }
    }

    /**
     * Copies until the end of the stream, 8192 bytes at a time, and closes neither stream, so
     * unzip can go on reading the next entry.
     */
    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        // Children go first, because a directory can only be deleted when it is empty; listFiles
        // is null for a plain file, which is then deleted directly.
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }
}
