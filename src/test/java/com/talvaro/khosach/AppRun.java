/*
 * A Robolectric run that prints instead of asserting. Each step waits for the toast that reports
 * success, lets the app settle, and then prints the screen through show.
 */
package com.talvaro.khosach;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start as a user runs it here, under Robolectric, against the stand-in book server on
 * stubs/library: it opens the app, downloads the book list from the menu, then the first book,
 * opens and plays it, and prints what the screen shows and what is spoken. Not one of the tests: mvn -q test -Dtest=AppRun (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        TestApp.pointAppAt(TestApp.startServer("stubs/library"));
        MainActivity activity = TestApp.start();
        show(activity, "Start");
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        // The download reports its end with a toast, so the run waits for that toast before
        // reading any rows.
        TestApp.waitFor(() -> ShadowToast.showedToast("Tải danh sách sách thành công."));
        TestApp.settle();
        show(activity, "Menu: Tải danh sách sách");
        TestApp.tap(0);
        TestApp.waitFor(() -> ShadowToast.showedToast("Tải sách thành công"));
        TestApp.settle();
        show(activity, "Tap: " + TestApp.rows().get(0));
        TestApp.tap(0);
        show(activity, "Tap again");
        activity.findViewById(R.id.play).performClick();
        // Runs the main looper's pending tasks, including the sentence callbacks that TtsPlayer
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Spoken: " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }

    private static void show(MainActivity activity, String step) {
        System.out.println("== " + step + "\nTitle: " + activity.getTitle());
        for (String row : TestApp.rows()) System.out.println("  " + row);
        for (Toast toast : shadowOf(TestApp.app()).getShownToasts())
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        // Clearing the list means the next step prints only its own toasts.
        shadowOf(TestApp.app()).getShownToasts().clear();
    }
}
