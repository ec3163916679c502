package com.pelvaro.client.Receiver.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.ui.activities.NotificationViewerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    /** A CAS alert's message is posted on the default channel; its tap opens the alert, which clears it. */
    @Test
    public void messageShowsANotificationWhoseTapOpensTheAlert() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle data = new Bundle();
        data.putString("title", "New sign-in");
        data.putString("body", "Was this you?");
        data.putString("noti_id", "7");
        data.putString("device", "Pixel");
        data.putString("dateTimeOfAccess", "2026-12-13 03:00");
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals(NotificationBuilderHelper.DEFAULT_CHANNEL_ID, shown.getChannelId());
        shown.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NotificationViewerActivity screen = Robolectric.buildActivity(NotificationViewerActivity.class, opened).setup().get();

        assertEquals("Was this you?", ((TextView) screen.findViewById(R.id.noti_body)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.date_time)).getText().toString().endsWith("2026-12-13 03:00"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }
}
