/*
 * Sends the push broadcast to PushReceiver with an alarm_message extra. Then, through Robolectric
 * shadows, it checks the notification that was posted: its text, and that its tap intent opens
 * AppMain as single-top.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    @Test
    public void broadcastPostsANotificationThatOpensTheHomeScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, PushReceiver.class).putExtra("alarm_message", "New frames are here");
        // Exactly one receiver must match the intent, which checks that the receiver is registered
        // before the broadcast is sent.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(push, 0).size());
        app.sendBroadcast(push);
        // The broadcast is delivered on the main looper. Idling it runs onReceive before the
        // notification is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 0.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("New frames are here", shadowOf(n).getContentText().toString());
        // The intent saved inside the notification's PendingIntent, which is what a tap would
        // start.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppMain.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }
}
