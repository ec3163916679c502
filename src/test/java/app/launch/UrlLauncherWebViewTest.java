package app.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.ui.activities.IwsWebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.featureflag.FeatureFlagPrefs;
import app.featureflag.FeatureFlags;

/** A store's web app opened by the URL launcher shows in the in-app web screen, which loads its page. */
@RunWith(RobolectricTestRunner.class)
public class UrlLauncherWebViewTest {

    private static final String APP_URL = "http://127.0.0.1:8080/Citrix/web/app";

    @Test
    public void opensTheWebAppInTheInAppWebScreen() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The in-app web screen is on for the global store (the key FeatureFlagManager keeps its values under).
        String global = Base64.encodeToString(context.getString(R.string.globalstoreguid).toLowerCase().getBytes(), Base64.NO_WRAP);
        FeatureFlagPrefs.storeFlag(context, global + ":" + context.getString(R.string.rfandroid_6946_webview_webapp_enabled), true);
        FeatureFlags.init(context);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0, UrlLauncher.getInstance().launchResource(host, APP_URL, "store1", null, 0));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(IwsWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(-1, UrlLauncher.getInstance().launchResource(host, "not a url", "store1", null, 0));

        IwsWebViewActivity screen = Robolectric.buildActivity(IwsWebViewActivity.class, started).setup().get();
        WebView page = screen.findViewById(R.id.webView);
        // The window decides on the tunnel off the main thread, then loads the page on it.
        for (int i = 0; i < 3000 && shadowOf(page).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(APP_URL, shadowOf(page).getLastLoadedUrl());

        // With no page to go back to in the window, back leaves the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }
}
