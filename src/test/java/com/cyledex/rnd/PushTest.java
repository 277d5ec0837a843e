/*
 * Covers both directions of push. registerPush sends the GCM registration id with the current user
 * to the game server, and an incoming GCM broadcast becomes a notification while a wake lock is
 * held. The registration id seen here begins with the sender id given to setNetworkInfo.
 */
package com.cyledex.rnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends HostTest {

    @Test
    public void registerPushPostsANewIdThenTheStoredOne() {
        start();
        // Clearing PushNotification's preferences removes any stored id, so the first call
        // registers afresh.
        app.getSharedPreferences("PushNotification", 0).edit().clear().commit();
        RunAndDish.setUserInfo("id3", "gl", "uid3");
        RunAndDish.registerPush();
        Map<String, String> first = nextRequest(server);
        assertEquals("USER", first.get("c"));
        assertEquals("REGISTER_PUSH_ID", first.get("sc"));
        assertEquals("id3", first.get("id"));
        assertEquals("gl", first.get("utype"));
        assertEquals("uid3", first.get("uid"));
        // "sender-1" comes from HostTest's setNetworkInfo.
        assertTrue(first.get("push_id").startsWith("sender-1:"));

        // The second call finds the stored id and posts the same one without registering again.
        RunAndDish.registerPush();
        assertEquals(first.get("push_id"), nextRequest(server).get("push_id"));
    }

    @Test
    public void pushShowsANotificationUnderAWakeLock() {
        start();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "Dinner is ready");
        // Services started during activity setup are cleared so that the next started service is
        // the one for the push.
        shadowOf(app).clearStartedServices();
        app.sendOrderedBroadcast(push, null);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The receiver takes the wake lock before starting the service and holds it until the
        // service finishes.
        assertTrue(lock.isHeld());

        // The service is run by hand, because starting it from the broadcast does not create it
        // here.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The test waits for both the notification and the release, since onHandleIntent runs on a
        // worker thread.
        await("the notification", () -> shadowOf(manager).size() == 1 && !lock.isHeld());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("CookingStar", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dinner is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The title, icon and tap target come from GcmIntentService's hooks: RunAndDish's title,
        // the launcher icon and RunAndDish itself.
        assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());
        assertEquals(RunAndDish.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(lock.isHeld());
    }
}
