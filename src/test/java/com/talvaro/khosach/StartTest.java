/*
 * Checks what starting and stopping the app leave behind. Start must show the list, title, status
 * notification and books folder, and must start clsFinishService. Exit and removal from recents
 * must clear them again. The last test builds MainActivity without TestApp.start, so no permission
 * is granted and the permission result is passed in by hand.
 */
package com.talvaro.khosach;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void startShowsTheListStatusAndService() throws Exception {
        TestApp.catalog("a\tAn\tNam\tTruyện\t1", "b\tBa\tNam\tThơ\t1");
        MainActivity activity = TestApp.start();
        // The list shows both catalog rows right after start, and the books folder exists on
        // external storage.
        assertEquals(View.VISIBLE, MainActivity.contentList.getVisibility());
        assertEquals("tất cả", activity.getTitle().toString());
        assertEquals(2, TestApp.rows().size());
        assertTrue(ShadowToast.showedToast("Có 2 quyển sách."));
        assertTrue(TestApp.khosach("books").isDirectory());
        assertEquals("Đang dừng.", shadowOf(notifications().getAllNotifications().get(0)).getContentText());
        assertEquals(clsFinishService.class.getName(),
                shadowOf(TestApp.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void exitStopsSpeechStatusAndService() throws Exception {
        MainActivity activity = TestApp.start();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        // The exit item finishes the activity. Driving the controller through pause, stop and
        // destroy then gives the teardown that must shut down TextToSpeech, clear the notification
        // and stop the service.
        TestApp.controller.pause().stop().destroy();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(0, notifications().size());
        assertEquals(clsFinishService.class.getName(),
                shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void removingTheAppFromRecentsEndsTheStatus() throws Exception {
        TestApp.start();
        // The service is built on its own, and onTaskRemoved must both clear the status
        // notification and stop the service itself.
        clsFinishService service = Robolectric.buildService(clsFinishService.class).create().get();
        service.onTaskRemoved(new Intent());
        assertEquals(0, notifications().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutStoragePermissionNothingLoads() throws Exception {
        // Built directly rather than through TestApp.start, so storage permission is not granted
        // and the activity asks for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[1]);
        // Granting the first permission but denying storage must give the toast and leave the data
        // folder uncreated.
        activity.onRequestPermissionsResult(1546, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Kho Sách không làm việc được nếu không có quyền truy cập EXTERNAL STORAGE!",
                ShadowToast.getTextOfLatestToast());
        assertFalse(TestApp.khosach("data").exists());
    }
}
