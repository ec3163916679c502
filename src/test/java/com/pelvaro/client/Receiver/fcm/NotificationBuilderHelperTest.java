/*
 * Checks that NotificationBuilderHelper's channel setup registers, with the system notification
 * manager, a channel under DEFAULT_CHANNEL_ID named Notifications.
 */
package com.pelvaro.client.Receiver.fcm;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationBuilderHelperTest {

    /** The application's start creates the channel that push notifications are posted on. */
    @Test
    public void createsTheDefaultChannel() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        new NotificationBuilderHelper(context).createDefaultNotificationChannel(context, manager);

        // getNotificationChannel returns null if no such channel was created, which would fail the
        // test at getName.
        NotificationChannel channel = manager.getNotificationChannel(NotificationBuilderHelper.DEFAULT_CHANNEL_ID);
        assertEquals("Notifications", channel.getName().toString());
    }
}
