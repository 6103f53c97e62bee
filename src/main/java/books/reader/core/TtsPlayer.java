/*
 * Speaks one chapter through Android's TextToSpeech, one sentence per utterance. speakFrom cuts
 * the sentence from start to end and speaks it under a fresh utterance id. The engine's done or
 * error callback is posted to the main thread, where sentenceDone checks the id, reports end as
 * the new position and speaks on from there. Pause and stop bump the id, so the callback of a cut
 * utterance is dropped. Call setText before play, since every position is an offset into the
 * current text.
 */
package books.reader.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.talvaro.khosach.MainActivity;

import java.util.Locale;

/**
 * Reads a chapter's text aloud a sentence at a time from a character position. State 0 stopped,
 * 1 playing, 2 paused. As each sentence ends the position is saved through
 * MainActivity.jumpToPage; at the text's end MainActivity.playNextChapter goes on, and the player
 * stops when it returns false.
 */
public class TtsPlayer {
    /**
     * Characters that close a sentence; a newline also ends one, so each line is read separately.
     */
    private static final String SENTENCE_ENDS = ".!?…\n";

    private final MainActivity activity;
    private final TextToSpeech tts;
    private final Bundle params = new Bundle();
    /**
     * Engine callbacks arrive on another thread and are posted through this to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String text = "";
    private int state = 0;
    /** Start of the sentence being read, or of the next one to read. */
    private int start = 0;
    /**
     * End of the sentence being spoken, which is where reading goes on when it finishes.
     */
    private int end = 0;
    /** Identifies the utterance in flight, so that a stopped one's end is ignored. */
    private int utterance = 0;

    public TtsPlayer(MainActivity activity, Context context, String engine, String language,
                     float rate, float pitch, float volume) {
        this.activity = activity;
        // The activity is the init listener; an empty engine name passes null, which selects the
        // device's default engine.
        tts = new TextToSpeech(context, activity, engine.equals("") ? null : engine);
        // Takes a BCP 47 tag such as "vi-VN"; an empty string keeps the engine's language.
        if (!language.equals("")) tts.setLanguage(Locale.forLanguageTag(language));
        tts.setSpeechRate(rate);
        tts.setPitch(pitch);
        // The volume goes with every speak call through this bundle.
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
            }

            @Override
            public void onDone(final String id) {
                handler.post(() -> sentenceDone(id));
            }

            @Override
            public void onError(String id) {
                handler.post(() -> sentenceDone(id));
            }
        });
    }

    public int getState() {
        return state;
    }

    public void setText(String text) {
        this.text = text;
        // A new text starts at offset 0; end is set again on the next speak.
        start = 0;
    }

    public void play() {
        playFrom(0);
    }

    public void playFrom(int position) {
        state = 1;
        // Clamps the position: -5 reads from 0, and a position past the end goes straight to the
        // next chapter.
        speakFrom(Math.max(0, Math.min(position, text.length())));
    }

    public void pause() {
        if (state != 1) return;
        state = 2;
        utterance++;
        // The new id makes sentenceDone ignore the cut sentence's callback, while start still
        // marks where that sentence begins.
        tts.stop();
    }

    /** Reads again from the start of the sentence that the pause cut. */
    public void resume() {
        if (state == 2) playFrom(start);
    }

    public void stop() {
        state = 0;
        utterance++;
        tts.stop();
    }

    public void skipBack() {
        skip(-1);
    }

    public void skipBackLong() {
        skip(-10);
    }

    public void skipForward() {
        skip(1);
    }

    public void skipForwardLong() {
        skip(10);
    }

    public void shutdown() {
        stop();
        tts.shutdown();
    }

    /**
     * Moves by whole sentences, no further than the first or the last one; playing goes on from
     * there, paused the new position is saved for the resume. Stopped, there is no text to move in.
     */
    private void skip(int sentences) {
        if (state == 0) return;
        int position = start;
        // Forward skipping stops on the last sentence. In "Hi. Yo!" from 0, skip(10) moves to 4
        // and stops there, because sentenceEnd(4) is the text's length.
        for (; sentences > 0 && sentenceEnd(position) < text.length(); sentences--)
            position = sentenceEnd(position);
        // Backward skipping stops at 0.
        for (; sentences < 0 && position > 0; sentences++)
            position = sentenceStart(position);
        // speakFrom flushes the current utterance, and its new id makes the old callback ignored.
        if (state == 1) {
            speakFrom(position);
        } else {
            start = position;
            activity.jumpToPage(position);
        }
    }

    private void speakFrom(int position) {
        start = position;
        if (start >= text.length()) {
            // State is set to stopped before playNextChapter runs, so a call inside it that plays
            // again sets the state back to 1.
            state = 0;
            activity.playNextChapter();
            return;
        }
        end = sentenceEnd(start);
        utterance++;
        // QUEUE_FLUSH drops anything still queued; the utterance id is the counter as text.
        tts.speak(text.substring(start, end), TextToSpeech.QUEUE_FLUSH, params, Integer.toString(utterance));
    }

    private void sentenceDone(String id) {
        // Drops callbacks while paused or stopped, and any callback whose id is not the latest
        // utterance.
        if (state != 1 || !id.equals(Integer.toString(utterance))) return;
        // Reports end before speaking on, so the saved position points at the sentence not yet
        // read.
        activity.jumpToPage(end);
        speakFrom(end);
    }

    /** Where the sentence that starts at or after from ends, with its closing marks and spaces. */
    private int sentenceEnd(int from) {
        int i = from;
        while (i < text.length() && SENTENCE_ENDS.indexOf(text.charAt(i)) < 0) i++;
        while (i < text.length() && (SENTENCE_ENDS.indexOf(text.charAt(i)) >= 0
                || Character.isWhitespace(text.charAt(i)) || "\"')”".indexOf(text.charAt(i)) >= 0)) i++;
        return i;
    }

    /** Where the sentence before the one that starts at position begins. */
    private int sentenceStart(int position) {
        int previous = 0;
        // Walks sentence ends from 0, keeping the last start that lies before position: in "Hi.
        // Yo!", 4 gives 0 and 7 gives 4.
        for (int i = 0; i < position; i = sentenceEnd(i)) previous = i;
        return previous;
    }
}
