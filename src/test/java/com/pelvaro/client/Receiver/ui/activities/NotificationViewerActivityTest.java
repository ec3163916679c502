/*
 * Opens NotificationViewerActivity with an intent carrying a security alert's extras and checks
 * the screen and the notification tray together. A notification with id 7 is posted first, and
 * after setup the tray is expected to be empty. The alert's title and device text are read from
 * their views, and the dismiss button is expected to finish the screen. Koin is stopped after the
 * test.
 */
package com.pelvaro.client.Receiver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A security alert opened from its notification: the alert is shown and its notification goes. */
@RunWith(RobolectricTestRunner.class)
public class NotificationViewerActivityTest {

    @Test
    public void showsTheAlertAndClearsItsNotification() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 on, a notification is posted to a channel, so one is created before posting.
        notifications.createNotificationChannel(new NotificationChannel("alerts", "alerts", NotificationManager.IMPORTANCE_DEFAULT));
        // Posts id 7 so its removal can be seen. A small icon is set because Android rejects a
        // notification without one.
        notifications.notify(7, new Notification.Builder(context, "alerts").setSmallIcon(android.R.drawable.stat_notify_error).build());

        // noti_id is the string "7", matching the numeric id posted above. That match is what the
        // empty tray check depends on.
        Intent intent = new Intent(context, NotificationViewerActivity.class)
                .putExtra("title", "New sign-in").putExtra("body", "Was this you?")
                .putExtra("noti_id", "7").putExtra("device", "Pixel").putExtra("dateTimeOfAccess", "2026-12-13 03:00");
        // setup() runs create, start and resume, so everything the activity does while opening has
        // happened before the checks.
        NotificationViewerActivity screen = Robolectric.buildActivity(NotificationViewerActivity.class, intent).setup().get();

        assertEquals(0, shadowOf(notifications).size());
        assertEquals("New sign-in", ((TextView) screen.findViewById(R.id.noti_title)).getText().toString());
        // The device view is only checked to end with the extra's value, which allows a label
        // before it.
        assertTrue(((TextView) screen.findViewById(R.id.device)).getText().toString().endsWith("Pixel"));
        screen.findViewById(R.id.noti_dismiss).performClick();
        // isFinishing being true shows the dismiss click called finish.
        assertTrue(screen.isFinishing());
    }

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }
}
