package com.pelvaro.client.Receiver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import storehost.StoreHost;

/** A store of a server that serves its web interface: the app opens it in the store's web screen. */
@RunWith(RobolectricTestRunner.class)
public class StoreWebActivityTest {
    @After public void stop() { koin.context.KoinTestReset.stop(); }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 400 && !ok; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    @Test
    public void aWebInterfaceStoreOpensInTheWebScreenWhoseWorkProfileConsentAsksForEnrollment() throws Exception {
        StoreHost host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest")
                .withSetting("storefront.instanceid", "web");
        host.withSetting("store.Guest.xms", host.baseUrl()).start();
        try {
            koin.context.KoinTestReset.emptyStoreDatabase();
            launchdarkly.LaunchDarklyProvider.Companion.getInstance().storeSetting(host.baseUrl(), false, RuntimeEnvironment.getApplication());
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            ((EditText) welcome.findViewById(R.id.welcome_address)).setText(host.baseUrl());
            welcome.findViewById(R.id.welcome_add).performClick();
            Intent[] started = new Intent[1];
            waitFor(() -> (started[0] = shadowOf(welcome).getNextStartedActivity()) != null);
            assertEquals(StoreWebActivity.class.getName(), started[0].getComponent().getClassName());

            // The screen holds the store's web view, and its presenter signs the web interface in.
            StoreWebActivity web = Robolectric.buildActivity(StoreWebActivity.class, started[0]).setup().get();
            TextView status = web.findViewById(R.id.store_web_status);
            waitFor(() -> status.getText().toString().equals("WEB_AUTH_SUCCESS"));
            assertTrue(((FrameLayout) web.findViewById(R.id.store_web_container)).getChildAt(0) instanceof WebView);

            // An app for the work profile (as the store's app controller routes it): the consent's enroll asks
            // the device-management server for enrollment tokens; this one has none, so the install fails.
            web.notifyLaunchState("cb1", true, false);
            ShadowLooper.idleMainLooper();
            DialogFragment consent = (DialogFragment) web.getSupportFragmentManager().findFragmentByTag("workProfileConsent");
            View page = consent.getView();
            page.findViewById(R.id.btn_cont).performClick();
            page.findViewById(R.id.btn_enroll).performClick();
            waitFor(() -> status.getText().toString().equals("RESULT_ERROR"));
            assertTrue(web.getSupportFragmentManager().findFragmentByTag("workProfileConsent") == null);
        } finally {
            host.stop();
        }
    }
}
