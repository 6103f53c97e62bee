/*
 * Exercises moving around the app. The Back key walks back through the screens a user opened, the
 * TTS settings screen saves values that later players pick up, and the sleep timer finishes the
 * activity when it runs out. setUp gives every test a downloaded book a and a not-downloaded book
 * b, and starts MainActivity once. Tests that need a fresh activity call TestApp.start again.
 */
package com.talvaro.khosach;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.textBook("a", "Một.");
        TestApp.catalog("a\tAn\tNam\tTruyện\t1", "b\tBa\tBình\tThơ\t1");
        activity = TestApp.start();
    }

    private void back() {
        // Sends both key halves, as a hardware Back press does, so the activity's own key handling
        // runs rather than a direct onBackPressed call.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestApp.settle();
    }

    @Test
    public void backReturnsThroughSearchBookAndListThenExitsOnTheSecondPress() {
        // Builds a history of three screens: search result, author list, then book a. Each Back
        // pops one and restores that screen's title and rows.
        TestApp.search("bình", true);
        TestApp.choose(R.id.bookAuthors, "Nam");
        TestApp.tap(0);
        assertEquals("An", activity.getTitle().toString());
        back();
        assertEquals("Nam", activity.getTitle().toString());
        back();
        assertEquals("Tìm kiếm", activity.getTitle().toString());
        assertEquals(Arrays.asList("Ba - Bình - chưa tải"), TestApp.rows());
        back();
        assertEquals("tất cả", activity.getTitle().toString());
        // On the all-books list the first Back only warns with a toast, and the next one finishes
        // the activity.
        back();
        assertEquals("Bấm Back lần nữa để thoát!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAreSavedAndUsedByTheNextPlayer() {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // The menu starts the settings screen by intent. It is built here by hand because
        // Robolectric records started activities rather than launching them.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        TtsSettingsActivity settings = Robolectric.buildActivity(TtsSettingsActivity.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.ttsLanguage)).setText("vi");
        ((EditText) settings.findViewById(R.id.ttsRate)).setText("1.5");
        ((EditText) settings.findViewById(R.id.ttsVolume)).setText("không");
        ((CheckBox) settings.findViewById(R.id.keepScreenOn)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.playSpeed)).setSelection(0);
        // Saving must finish the screen. It turns the volume text, which is not a number, into 1,
        // as asserted below.
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(1.5f, TtsSettingsActivity.ttsRate, 0);
        assertEquals(1f, TtsSettingsActivity.ttsVolume, 0);
        assertEquals(0, TtsSettingsActivity.playSpeed);
        // Zeroing the static and reloading shows the rate comes back from storage, not from the
        // value left in memory.
        TtsSettingsActivity.ttsRate = 0;
        TtsSettingsActivity.loadSettings();
        assertEquals(1.5f, TtsSettingsActivity.ttsRate, 0);
        // Only a new activity creates a new TextToSpeech. That instance must get language vi, and
        // the window must get the keep-screen-on flag.
        activity = TestApp.start();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(new Locale("vi"), shadowOf(tts).getCurrentLanguage());
        assertTrue((activity.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /**
     * Picks a timer spinner entry by index and confirms. As the toast and description below show,
     * index 0 is 15 minutes and index 4 is 120.
     */
    private void setTimer(int choice) {
        activity.findViewById(R.id.clock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.timer_value)).setSelection(choice);
        dialog.findViewById(R.id.btnSet).performClick();
    }

    @Test
    public void theSleepTimerClosesTheAppWhenItRunsOut() {
        setTimer(0);
        assertEquals("Kho sách tự tắt sau 15 phút", ShadowToast.getTextOfLatestToast());
        // At 14 minutes the activity still runs; at 15 minutes 1 second it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theClockButtonCancelsARunningTimer() {
        setTimer(4);
        // Idling lets the clock's description show the minutes left.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hẹn giờ tắt: Còn 120 phút", activity.findViewById(R.id.clock).getContentDescription());
        // A clock press while a timer runs cancels it, so 121 minutes later the activity has not
        // finished.
        activity.findViewById(R.id.clock).performClick();
        assertEquals("Đã dừng hẹn giờ tắt", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(121));
        assertFalse(activity.isFinishing());
    }
}
