package com.pelvaro.client.Receiver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.pelvaro.client.Receiver.injection.ReceiverModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Send feedback, as the settings open it: the e-mail to the feedback address carries the logs' support bundle. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {
    @After
    public void stop() {
        com.pelvaro.worx.sdk.CtxLog.initialize(null, false);
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void sendFeedbackWritesAnEmailWithTheLogsAttached() throws Exception {
        // As CoreSdk starts the log once its native logging library loads (not on this machine).
        com.pelvaro.worx.sdk.CtxLog.initialize(RuntimeEnvironment.getApplication(), true);
        // FileProvider keeps an authority's roots for the process; each test's cache folder is new.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ReceiverModule.getFeedbackActivityClass())
                .putExtra("FeedbackAction", BaseActivity.FeedBackChoice.SendFeedback.ordinal());
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        Intent chooser = null;
        for (int i = 0; i < 3000 && chooser == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull(chooser);
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri logs = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.example.app.fileprovider/cache/supportbundle.zip", logs.toString());
    }
}
