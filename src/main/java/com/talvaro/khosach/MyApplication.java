/*
 * Application object for state shared across the app: the running MainActivity for
 * clsFinishService, the licence flags and one ongoing notification. startStatus turns the
 * notification on, and setStatus replaces its text. stopStatus removes it and makes later
 * setStatus calls do nothing.
 */
package com.talvaro.khosach;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Holds the running MainActivity, the licence flags and the ongoing status notification.
 */
public class MyApplication extends Application {
    private static final int STATUS_ID = 1;
    private static final String CHANNEL = "status";

    public MainActivity mainActivity;
    /** The licence check: nothing in the app sets them, so the trial limit stays. */
    public boolean unlocked = false;
    public boolean verified = false;
    private boolean statusShown = false;

    public void startStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later need a channel; low importance shows the notification without
            // sound.
            notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        statusShown = true;
        // The text is trimmed before display, so the leading space does not show.
        setStatus(" Đang dừng.");
    }

    public void setStatus(String text) {
        if (!statusShown) return;
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text.trim())
                .setOngoing(true);
        // The fixed id makes each call replace the one notification rather than add another.
        notificationManager().notify(STATUS_ID, builder.build());
    }

    public void stopStatus() {
        statusShown = false;
        notificationManager().cancel(STATUS_ID);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
