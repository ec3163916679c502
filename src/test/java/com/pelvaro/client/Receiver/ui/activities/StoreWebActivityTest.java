package com.pelvaro.client.Receiver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import com.pelvaro.client.Receiver.presenters.BrowserPresenter;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import storehost.StoreHost;
import testpeer.SessionHostRule;

/** A store of a server that serves its web interface: the app opens it in the store's web screen. */
@RunWith(RobolectricTestRunner.class)
public class StoreWebActivityTest {
    @Rule public final SessionHostRule sessionHost = new SessionHostRule();
    @After public void stop() { koin.context.KoinTestReset.endEarlierSessions(); koin.context.KoinTestReset.stop(); }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 3000 && !ok; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    private static StoreHost webHost() throws Exception {
        StoreHost host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest")
                .withSetting("storefront.instanceid", "web");
        return host.withSetting("store.Guest.xms", host.baseUrl()).start();
    }

    /** The store added on the welcome screen opens in the web screen, whose presenter signs the web interface in. */
    private static StoreWebActivity openWebScreen(StoreHost host) throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase();
        launchdarkly.LaunchDarklyProvider.Companion.getInstance().storeSetting(host.baseUrl(), false, RuntimeEnvironment.getApplication());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) welcome.findViewById(R.id.welcome_address)).setText(host.baseUrl());
        welcome.findViewById(R.id.welcome_add).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        assertEquals(StoreWebActivity.class.getName(), started[0].getComponent().getClassName());
        StoreWebActivity web = Robolectric.buildActivity(StoreWebActivity.class, started[0]).setup().get();
        TextView status = web.findViewById(R.id.store_web_status);
        waitFor(() -> status.getText().toString().equals("WEB_AUTH_SUCCESS"));
        return web;
    }

    @Test
    public void aWebInterfaceStoreOpensInTheWebScreenWhoseWorkProfileConsentAsksForEnrollment() throws Exception {
        StoreHost host = webHost();
        try {
            StoreWebActivity web = openWebScreen(host);
            TextView status = web.findViewById(R.id.store_web_status);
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

    /** The store page calls the app through the bridge on the screen's web view, and gets its answers there. */
    @Test
    public void theStorePagesCallsReachThePresenterAndItsAnswersTheWebView() throws Exception {
        StoreHost host = webHost();
        try {
            StoreWebActivity web = openWebScreen(host);
            WebView page = page(web);
            JavaScriptService bridge = bridge(page);
            // The sign-in round's success loads the store's web UI (as its documents name it) into the web view.
            assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(host.baseUrl() + "Citrix/Guest/WebUI/"));
            // The page's ajax call goes to the store through the web UI's address, and its answer comes back to the page.
            bridge.ajax("GET", "../discovery", "", null, null, "cb0");
            waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("ctxs_ajax_complete('cb0','success', 200,"));

            bridge.getStoreDetails("cb1");
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript()
                    .startsWith("ctxs_getStoreDetails_complete('cb1','" + host.baseUrl() + "Citrix/Guest"));

            // The page's log off: the presenter logs the store's sessions off, and the page hears it went through.
            bridge.attemptLogoff("{\"reason\":\"userLogoff\"}", "cb2");
            waitFor(() -> "cb2".equals(((TextView) web.findViewById(R.id.store_web_status)).getText().toString()));
            ShadowLooper.idleMainLooper();
            assertEquals("ctxs_attemptLogoff_complete('cb2','{\"result\":\"success\"}')", shadowOf(page).getLastEvaluatedJavascript());
        } finally {
            host.stop();
        }
    }

    /** The page's launch of a store app: its ICA text starts a session at the session host it names, and the page hears it went through. */
    @Test
    public void thePagesLaunchOpensASessionAtTheSessionHost() throws Exception {
        StoreHost host = webHost().withSetting("session.port", String.valueOf(sessionHost.getPort()));
        try {
            WebView page = page(openWebScreen(host));
            bridge(page).launchResource("{\"resource\":{\"id\":\"Notepad\",\"name\":\"Notepad\",\"type\":\"application\"}}", "l1");
            // The launcher activity hands the session to the session screen, which connects.
            waitFor(() -> {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    try {
                        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                return sessionHost.getSession() != null && sessionHost.getSession().connected;
            });
            assertEquals("ctxs_launchResource_complete('l1','success')", shadowOf(page).getLastEvaluatedJavascript());
        } finally {
            host.stop();
        }
    }

    /** The page's bridge: the object the app registered on the web view under the bridge's name. */
    private static JavaScriptService bridge(WebView page) {
        return (JavaScriptService) shadowOf(page).getJavascriptInterface(BrowserPresenter.JS_BRIDGE_NAME);
    }

    private static WebView page(StoreWebActivity web) {
        return (WebView) ((FrameLayout) web.findViewById(R.id.store_web_container)).getChildAt(0);
    }

    /** The page's menu calls open the screens the store browser opens, its menu, and the app's error dialog with the page's text. */
    @Test
    public void thePagesMenuCallsOpenTheAppsOwnScreens() throws Exception {
        StoreHost host = webHost();
        try {
            StoreWebActivity web = openWebScreen(host);
            WebView page = page(web);
            JavaScriptService bridge = bridge(page);
            bridge.settingsMenu(0, 0, 0, 0);
            Intent settings = shadowOf(web).getNextStartedActivity();
            assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
            assertEquals(web.getIntent().getStringExtra("storeID"), settings.getStringExtra("storeID"));
            bridge.aboutBox(0, 0, 0, 0);
            assertEquals(AboutActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
            bridge.showAccounts();
            assertEquals(StoreListActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

            // The store menu is the store browser's: its refresh refreshes the store, and the page hears it is done.
            bridge.storeMenu(0, 0, 0, 0);
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.browser_refresh, 0);
            waitFor(() -> "ctxs_refreshDone_complete('', false)".equals(shadowOf(page).getLastEvaluatedJavascript()));

            bridge.errorDialog("Store error", "The store is busy", "", "", "e1");
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Store error", shadowOf(dialog).getTitle().toString());
            assertEquals("The store is busy", shadowOf(dialog).getMessage().toString());
            assertEquals("ctxs_errorDialog_complete('e1','success')", shadowOf(page).getLastEvaluatedJavascript());
        } finally {
            host.stop();
        }
    }

    /** The page's window opens over it with its URL; the page asks whether it is closed, focuses it and closes it by that URL. */
    @Test
    public void thePagesWindowOpensOverItAndAnswersWhetherItIsClosed() throws Exception {
        StoreHost host = webHost();
        try {
            StoreWebActivity web = openWebScreen(host);
            WebView page = page(web);
            JavaScriptService bridge = bridge(page);
            String url = host.baseUrl() + "Citrix/Guest/WebUI/?window";
            bridge.openWindow(url, "", "w1");
            ShadowLooper.idleMainLooper();
            assertEquals("ctxs_openWindow_complete('" + url + "', 'w1')", shadowOf(page).getLastEvaluatedJavascript());
            Fragment window = web.getSupportFragmentManager().findFragmentByTag(url);
            WebView windowPage = window.requireView().findViewById(R.id.webView);
            waitFor(() -> url.equals(shadowOf(windowPage).getLastLoadedUrl()));
            // Focus gives the window's web view the input focus: Robolectric's web view has no size, so none is seen here.
            bridge.focusWindow(url);
            bridge.isWindowClosed(url, "w2");
            ShadowLooper.idleMainLooper();
            assertEquals("ctxs_isWindowClosed_complete('w2', 'false')", shadowOf(page).getLastEvaluatedJavascript());
            bridge.closeWindow(url);
            bridge.isWindowClosed(url, "w3");
            ShadowLooper.idleMainLooper();
            assertEquals("ctxs_isWindowClosed_complete('w3', 'true')", shadowOf(page).getLastEvaluatedJavascript());
            assertEquals(1, ((FrameLayout) web.findViewById(R.id.store_web_container)).getChildCount());
        } finally {
            host.stop();
        }
    }
}
