/*
 * A started service whose only job is cleanup when the user swipes the app away from recents.
 */
package com.talvaro.khosach;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs beside MainActivity; when the app is removed from recents it stops playback and the status
 * notification, then itself.
 */
public class clsFinishService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart it if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        MyApplication application = (MyApplication) getApplication();
        // The activity may already be gone, hence the null check.
        if (application.mainActivity != null) application.mainActivity.stopPlayback();
        application.stopStatus();
        stopSelf();
    }
}
