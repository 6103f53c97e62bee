/*
 * Holds the reading settings in static fields for the rest of the app, and edits them on a screen.
 * loadSettings copies the saved values into the statics and needs MainActivity.appContext to be
 * set. onCreate reloads the values and fills the form. The save button writes the form back,
 * reloads the statics so they match what was saved, and closes the screen.
 */
package com.talvaro.khosach;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * The reading settings, kept in the app's "khosach" preferences: TTS engine and language ("" is
 * the device's), rate, pitch, volume, keep screen on (1) and MP3 speed (0 = 0.5x, 1 = 1x ... 5 = 4x).
 */
public class TtsSettingsActivity extends Activity {
    public static String ttsEngine = "";
    public static String ttsLanguage = "";
    public static float ttsRate = 1;
    public static float ttsPitch = 1;
    public static float ttsVolume = 1;
    public static int keepScreenOn = 0;
    /**
     * Index of the chosen speed, stored as the spinner position.
     */
    public static int playSpeed = 1;

    /**
     * Form fields, bound in onCreate.
     */
    private EditText engine, language, rate, pitch, volume;
    private CheckBox screenOn;
    private Spinner speed;

    public static void loadSettings() {
        SharedPreferences p = MainActivity.appContext.getSharedPreferences("khosach", Context.MODE_PRIVATE);
        ttsEngine = p.getString("ttsEngine", "");
        ttsLanguage = p.getString("ttsLanguage", "");
        ttsRate = p.getFloat("ttsRate", 1);
        ttsPitch = p.getFloat("ttsPitch", 1);
        ttsVolume = p.getFloat("ttsVolume", 1);
        keepScreenOn = p.getInt("keepScreenOn", 0);
        playSpeed = p.getInt("playSpeed", 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tts_settings);
        // Reloads first, so the form shows what is saved rather than a stale static value.
        loadSettings();
        engine = findViewById(R.id.ttsEngine);
        language = findViewById(R.id.ttsLanguage);
        rate = findViewById(R.id.ttsRate);
        pitch = findViewById(R.id.ttsPitch);
        volume = findViewById(R.id.ttsVolume);
        screenOn = findViewById(R.id.keepScreenOn);
        speed = findViewById(R.id.playSpeed);
        engine.setText(ttsEngine);
        language.setText(ttsLanguage);
        rate.setText(Float.toString(ttsRate));
        pitch.setText(Float.toString(ttsPitch));
        volume.setText(Float.toString(ttsVolume));
        screenOn.setChecked(keepScreenOn == 1);
        // The saved index picks the spinner entry directly, so the entries' order has to match the
        // stored numbers.
        speed.setSelection(playSpeed);
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Blank or unreadable numbers keep the current value through number; commit saves
        // synchronously, so the loadSettings call right after reads the new values.
        getSharedPreferences("khosach", Context.MODE_PRIVATE).edit()
                .putString("ttsEngine", engine.getText().toString().trim())
                .putString("ttsLanguage", language.getText().toString().trim())
                .putFloat("ttsRate", number(rate, ttsRate))
                .putFloat("ttsPitch", number(pitch, ttsPitch))
                .putFloat("ttsVolume", number(volume, ttsVolume))
                .putInt("keepScreenOn", screenOn.isChecked() ? 1 : 0)
                .putInt("playSpeed", speed.getSelectedItemPosition())
                .commit();
        // Refreshes the statics that other code reads.
        loadSettings();
        Toast.makeText(this, "Đã lưu cài đặt.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /** The field's number, or the old value when it holds none. */
    private static float number(EditText field, float old) {
        try {
            // Float.parseFloat expects a dot: "1.5" gives 1.5, while "1,5" or "" keep the old
            // value.
            return Float.parseFloat(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return old;
        }
    }
}
