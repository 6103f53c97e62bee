/*
 * Helpers that start MainActivity under Robolectric, give it files, and drive its list, menus and
 * dialogs for the tests. A book server runs once over a temporary folder, and reset empties that
 * folder and points the app's server preference at it between tests. served and write put files on
 * the server; khosach, catalog and textBook put files on the device. start keeps its
 * ActivityController in a static field that choose, search and the lifecycle tests use. settle or
 * waitFor must follow any action that starts background work before its results are checked.
 */
package com.talvaro.khosach;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import books.reader.core.BookSession;
import books.reader.core.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user does, with its permissions granted and the "server" preference
 * pointing at the stand-in book server on 127.0.0.1, which serves a folder the tests fill.
 */
final class TestApp {
    /**
     * Created once and kept, with the server port, for the rest of the run; later tests only empty
     * it.
     */
    static File library;
    private static int port;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in book server on the folder and gives its port. */
    static int startServer(String folder) throws Exception {
        // Reached by reflection because BookServer is in the unnamed package, which code in a
        // named package cannot import. Port 0 is passed in, and the int returned is used as the
        // port.
        return (int) Class.forName("BookServer").getMethod("start", String.class, int.class).invoke(null, folder, 0);
    }

    /** Points the app's "server" preference at the book server on that port. */
    static void pointAppAt(int port) {
        app().getSharedPreferences("khosach", Context.MODE_PRIVATE).edit()
                .putString("server", "http://127.0.0.1:" + port).commit();
    }

    /** A fresh, empty folder behind the book server, and no Back history from an earlier test. */
    static void reset() throws Exception {
        // The server and its folder are set up only on the first call.
        if (library == null) {
            library = Files.createTempDirectory("library").toFile();
            port = startServer(library.getPath());
        }
        // Empties the folder but keeps it, so the running server still serves it. The static
        // BookSession stack outlives activities, so it is popped empty as well.
        for (File f : library.listFiles()) FileUtils.deleteRecursively(f);
        while (!BookSession.isEmpty()) BookSession.pop();
        // Runs on every call, so each test's preferences point at the server before start.
        pointAppAt(port);
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        // Written as UTF-8 so the Vietnamese text keeps its accents.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A file of the server's folder, by its path in the addresses. */
    static File served(String path) {
        return new File(library, path);
    }

    static File khosach(String path) {
        // Returns a path in the app's folder khosach/ on external storage.
        return new File(Environment.getExternalStorageDirectory(), "khosach/" + path);
    }

    /** Catalog lines as if downloaded before: id, title, author, genre, format. */
    static void catalog(String... lines) throws Exception {
        // Fields are tab-separated, and a newline ends the last line too.
        write(khosach("data/catalog.txt"), String.join("\n", lines) + "\n");
    }

    /** A ready text book in books/: one file a chapter, in order. */
    static void textBook(String id, String... chapters) throws Exception {
        // Chapter files are numbered from 1, so chapters[0] becomes 1.txt.
        for (int i = 0; i < chapters.length; i++)
            write(khosach("books/" + id + "/" + (i + 1) + ".txt"), chapters[i]);
    }

    /**
     * Controller of the activity the latest start built; choose and search find their buttons
     * through it.
     */
    static ActivityController<MainActivity> controller;

    /** Launches MainActivity as a touch-screen user does. */
    static MainActivity start() {
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        // Touch mode is set first so clicked views behave as on a touch screen. Permissions are
        // granted before setup so the activity goes on to load; StartTest skips this to see the
        // refusal.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Runs the main thread until no background task runs and no list is loading. */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All parts must hold at once: the AsyncTask pool idle with nothing queued, the main
        // looper idle, MainActivity not in mode 2, and its progress layout gone.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle()
                && MainActivity.getMode() != 2 && MainActivity.progressLayout.getVisibility() == View.GONE);
    }

    static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of running the main looper, then sleeping 10 ms, about 5 s in all,
        // before the final check fails with timed out.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The rows of the list on screen, as shown. */
    static ArrayList<String> rows() {
        ListView list = MainActivity.contentList;
        ArrayList<String> rows = new ArrayList<String>();
        // Rows are made by the adapter with no parent view, so this works even if the list has not
        // been laid out; each row is a TextView.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return rows;
    }

    static void tap(int row) {
        ListView list = MainActivity.contentList;
        // The row number is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Opens the button's menu and picks the item with that title, as a user does. */
    static void choose(int button, String title) {
        controller.get().findViewById(button).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks every item whose text equals the title; if none matches, nothing is clicked.
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(title))
                items.performItemClick(items.getChildAt(i), i, i);
        settle();
    }

    static void search(String text, boolean byAuthor) {
        controller.get().findViewById(R.id.searchBook).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.searchText)).setText(text);
        if (byAuthor) ((RadioButton) dialog.findViewById(R.id.btnAuthorName)).setChecked(true);
        dialog.findViewById(R.id.btnSearch).performClick();
        // The search button must close the dialog, even when the text is ignored.
        assertFalse(dialog.isShowing());
        settle();
    }
}
