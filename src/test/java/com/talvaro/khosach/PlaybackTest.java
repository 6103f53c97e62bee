/*
 * Plays books through MainActivity with Robolectric's TextToSpeech and media player. It checks
 * what is spoken, where reading resumes, what is saved and what the status notification says. Text
 * books are read sentence by sentence from a character position, and each press of play toggles
 * between reading and pausing. Reading goes on into the next chapter when one ends. Saved chapter
 * and position live in the khosach preferences, under keys ending in the book id. MP3 books are
 * files under books/<id>/, played by the activity's mediaPlayer.
 */
package com.talvaro.khosach;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    /**
     * Returns the same preferences file the app reads, so tests can seed or check saved places.
     */
    private static SharedPreferences preferences() {
        return TestApp.app().getSharedPreferences("khosach", Context.MODE_PRIVATE);
    }

    /** Opens the first book of the list. */
    private void open(String catalogLine) throws Exception {
        TestApp.catalog(catalogLine);
        activity = TestApp.start();
        TestApp.tap(0);
    }

    private void press(int button) {
        activity.findViewById(button).performClick();
    }

    /** Presses a button and lets the player act on it. */
    private void pressAndWait(int button) {
        press(button);
        idle();
    }

    private static List<String> spoken() {
        // Returns every utterance of the newest TextToSpeech in order; the list keeps growing
        // across plays within one activity.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String status() {
        NotificationManager manager = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the text of the first notification, the app's status line.
        return shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString();
    }

    @Test
    public void playReadsFromTheSavedPlacePausesResumesAndGoesOnToTheNextChapter() throws Exception {
        TestApp.textBook("a", "Một. Hai! Ba?", "Bốn.");
        // Position 5 is the offset just after "Một. ", so reading starts at the second sentence.
        preferences().edit().putInt("position_a", 5).commit();
        open("a\tAn\tNam\tTruyện\t1");
        press(R.id.play);
        // Sentences keep their trailing space, and only one has been spoken before the main looper
        // runs.
        assertEquals(Arrays.asList("Hai! "), spoken());
        assertEquals("An", status());
        // A second press pauses, and the status text changes with it.
        press(R.id.play);
        assertEquals(2, MainActivity.ttsPlayer.getState());
        assertEquals("Đang tạm dừng.", status());
        press(R.id.play);
        idle();
        // Resuming repeats the paused sentence from its start, then reads on into chapter 1.
        assertEquals(Arrays.asList("Hai! ", "Hai! ", "Ba?", "Bốn."), spoken());
        assertEquals(0, MainActivity.ttsPlayer.getState());
        // At the end chapter_a is 1 and position_a is 4, the length of "Bốn.", so the saved place
        // is the end of the last chapter.
        assertEquals(1, preferences().getInt("chapter_a", 0));
        assertEquals(4, preferences().getInt("position_a", 0));
    }

    @Test
    public void skipsMoveBySentencesWithinTheText() throws Exception {
        // Sentences of four characters put S0. at offset 0, S1. at 4 and S2. at 8.
        TestApp.textBook("a", "S0. S1. S2. S3. S4. S5. S6. S7. S8. S9. S10. S11.");
        open("a\tAn\tNam\tTruyện\t1");
        press(R.id.play);
        press(R.id.back);
        press(R.id.forward);
        press(R.id.forward);
        press(R.id.double_forward);
        press(R.id.double_back);
        // Back on the first sentence repeats it, and forward steps one sentence. Double forward
        // from S2 would pass the end, so it stops at S11. Double back from S11 lands ten sentences
        // back, on S1.
        assertEquals(Arrays.asList("S0. ", "S0. ", "S1. ", "S2. ", "S11.", "S1. "), spoken());
        press(R.id.play);
        // Forward while paused still moves the place, to S2, which is saved as offset 8.
        press(R.id.forward);
        assertEquals(8, preferences().getInt("position_a", 0));
    }

    @Test
    public void chapterButtonsAndTapsStartThatChapterAndTheLastStops() throws Exception {
        TestApp.textBook("a", "Một.", "Hai.", "Ba.");
        open("a\tAn\tNam\tTruyện\t1");
        // Next chapter starts reading chapter 2 and puts its number in the title.
        press(R.id.next_chapter);
        assertEquals("An - 2", activity.getTitle().toString());
        press(R.id.prev_chapter);
        // Tapping a chapter row starts that chapter. After Ba. the last chapter ends and reading
        // stops.
        TestApp.tap(2);
        idle();
        assertEquals(Arrays.asList("Hai.", "Một.", "Ba."), spoken());
        assertEquals(0, MainActivity.ttsPlayer.getState());
        press(R.id.next_chapter);
        assertEquals("Đang ở chương cuối.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheLicenceOnlyTheFirst1000CharactersAreRead() throws Exception {
        // 300 sentences of 5 characters give 1500 characters.
        String chapter = "Câu. ".repeat(300);
        TestApp.textBook("a", chapter);
        open("a\tAn\tNam\tTruyện\t1");
        TestApp.tap(0);
        idle();
        // While locked, reading stops after exactly the first 1000 characters.
        assertEquals(chapter.substring(0, 1000), String.join("", spoken()));
        MyApplication application = (MyApplication) activity.getApplication();
        // Setting both flags unlocks reading. The next tap reads all 1500 characters, so the list
        // totals 2500.
        application.unlocked = true;
        application.verified = true;
        TestApp.tap(0);
        idle();
        assertEquals(chapter.length() + 1000, String.join("", spoken()).length());
    }

    @Test
    public void aRingingCallStopsReading() throws Exception {
        TestApp.textBook("a", "Một. Hai.");
        open("a\tAn\tNam\tTruyện\t1");
        press(R.id.play);
        // A ringing call stops reading rather than pausing it, and the status shows the stopped
        // text.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(0, MainActivity.ttsPlayer.getState());
        assertEquals("Đang dừng.", status());
    }

    /** An MP3 chapter of 100 s, as the host's player measures it. */
    private static void mp3(String path) throws Exception {
        TestApp.khosach(path).getParentFile().mkdirs();
        // The parent folders are created first because RandomAccessFile only creates the file
        // itself.
        try (RandomAccessFile file = new RandomAccessFile(TestApp.khosach(path), "rw")) {
            file.setLength(1_600_000);
        }
    }

    @Test
    public void anMp3BookPlaysPausesSeeksSavesAndGoesOnToTheNextFile() throws Exception {
        mp3("books/m/1.mp3");
        mp3("books/m/2.mp3");
        // Play speed choice 3 appears as a playback speed of 2.0.
        preferences().edit().putInt("playSpeed", 3).commit();
        open("m\tMờ\tNam\tTruyện\t2");
        pressAndWait(R.id.play);
        idle();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(2.0f, activity.mediaPlayer.getPlaybackParams().getSpeed(), 0);
        pressAndWait(R.id.double_forward);
        pressAndWait(R.id.forward);
        // Double forward then forward from 0 end within 100 ms of 11 s. Back and double back then
        // return to 0.
        assertEquals(11000, activity.mediaPlayer.getCurrentPosition(), 100);
        pressAndWait(R.id.back);
        pressAndWait(R.id.double_back);
        assertEquals(0, activity.mediaPlayer.getCurrentPosition(), 100);
        // After 31 s on the main looper, the saved position_m is within 100 ms of 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(30000, preferences().getInt("position_m", 0), 100);
        pressAndWait(R.id.play);
        assertFalse(activity.mediaPlayer.isPlaying());
        pressAndWait(R.id.play);
        assertTrue(activity.mediaPlayer.isPlaying());
        activity.mediaPlayer.seekTo(95000);
        idle();
        // Near the end, double forward lands at 97.5 s. Three seconds later playback has moved to
        // the second file and keeps playing.
        pressAndWait(R.id.double_forward);
        assertEquals(97500, activity.mediaPlayer.getCurrentPosition(), 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, MainActivity.currentBook.currentChapter);
        assertTrue(activity.mediaPlayer.isPlaying());
    }
}
