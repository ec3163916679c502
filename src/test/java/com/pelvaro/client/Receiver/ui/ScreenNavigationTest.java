package com.pelvaro.client.Receiver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.Spinner;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.auth.ui.AuthDialogActivity;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.usecases.StoreLaunchUseCase;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.logger.views.ComposeIssueFragment;
import com.pelvaro.client.Receiver.logger.views.SupportActivity;
import com.pelvaro.client.Receiver.ui.activities.AboutActivity;
import com.pelvaro.client.Receiver.ui.activities.AddStoreActivity;
import com.pelvaro.client.Receiver.ui.activities.DemoActivity;
import com.pelvaro.client.Receiver.ui.activities.DemoFeaturesActivity;
import com.pelvaro.client.Receiver.ui.activities.FeedbackActivity;
import com.pelvaro.client.Receiver.ui.activities.NetworkFailureActivity;
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity;
import com.pelvaro.client.Receiver.ui.activities.SplashActivity;
import com.pelvaro.client.Receiver.ui.activities.StoreBrowserActivity;
import com.pelvaro.client.Receiver.ui.activities.StoreListActivity;
import com.pelvaro.client.Receiver.ui.activities.StoreSelectorActivity;
import com.pelvaro.client.Receiver.ui.activities.WelcomeActivity;
import com.pelvaro.client.Receiver.ui.fragments.preferences.AdvancedPreferenceFragment;
import com.pelvaro.client.Receiver.ui.fragments.preferences.CSTSettingsFragment;
import com.pelvaro.client.pasdk.beacon.BeaconPreferenceDialog;
import com.pelvaro.client.pasdk.beacon.WorkspaceHubManager;
import com.pelvaro.client.pasdk.beacon.WorkspaceHubView;

import org.junit.After;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.featureflag.FeatureFlagManager;
import app.featureflag.FeatureFlagPrefs;
import app.featureflag.FeatureFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.storeflow.LoginParamsResponse;

import storehost.StoreHost;

/** Each screen opened from its opener through the app's own navigation, showing the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreenNavigationTest {
    @After public void stop() { koin.context.KoinTestReset.stop(); }

    /** The screen that the opener started (waiting for work the app does off the main thread), set up. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
        Intent started = shadowOf(from).getNextStartedActivity();
        for (int i = 0; i < 3000 && started == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            started = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /**
     * Ends the use cases that the screens started, and those that their answers start, while their host still
     * answers: the sign-in that follows a store's adding is cancelled as a user would, on the screen that it asks for.
     */
    private static void endUseCases() throws InterruptedException {
        int i = 0;
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (signIn != null && AuthDialogActivity.class.getName().equals(signIn.getComponent().getClassName())) {
                Robolectric.buildActivity(AuthDialogActivity.class, signIn).setup();
            }
            Dialog prompt = ShadowDialog.getLatestDialog();
            if (prompt != null && prompt.isShowing()) prompt.cancel();
        } while (i++ < 3000 && koin.context.KoinTestReset.useCasesRunning());
    }

    private static void click(PreferenceFragmentCompat settings, String key) {
        Preference item = settings.findPreference(key);
        item.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aFreshInstallGoesFromTheSplashToTheWelcomeScreen() throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(next(splash, WelcomeActivity.class).findViewById(R.id.welcome_address));
    }

    @Test
    public void theStoreBrowserOpensSettingsAndTheAccountListWhichOpensAddStore() throws Exception {
        StoreBrowserActivity browser = Robolectric.buildActivity(StoreBrowserActivity.class).setup().get();
        browser.findViewById(R.id.browser_settings).performClick();
        PreferencesActivity settings = next(browser, PreferencesActivity.class);
        assertNotNull(settings.findViewById(R.id.preferences_progress));
        browser.findViewById(R.id.browser_accounts).performClick();
        StoreListActivity accounts = next(browser, StoreListActivity.class);
        accounts.findViewById(R.id.store_list_add).performClick();
        next(accounts, AddStoreActivity.class);
    }

    @Test
    public void settingsOpenFeedbackAboutReportAnIssueAndTheAdvancedScreen() throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Fragment host = settings.getSupportFragmentManager().findFragmentById(R.id.preferences_nav_host);
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) host.getChildFragmentManager().getPrimaryNavigationFragment();
        click(list, "sendFeedback");
        next(settings, FeedbackActivity.class);
        click(list, "about");
        next(settings, AboutActivity.class);
        // Robolectric's package manager has no icon for the app until one is given; a device has one.
        shadowOf(settings.getPackageManager()).setApplicationIcon(settings.getPackageName(), new ColorDrawable());
        click(list, "reportIssue");
        SupportActivity support = next(settings, SupportActivity.class);
        Fragment logs = support.getSupportFragmentManager().findFragmentById(R.id.support_nav_host);
        assertEquals(ComposeIssueFragment.class, logs.getChildFragmentManager().getPrimaryNavigationFragment().getClass());
        click(list, "advancedSettings");
        assertEquals(AdvancedPreferenceFragment.class, host.getChildFragmentManager().getPrimaryNavigationFragment().getClass());
    }

    @Test
    public void theWorkspaceHubSettingsTurnTheHubOnForTheStoreBrowser() throws Exception {
        // The store browser opens the settings of its store; their hub entry shows while the hub's feature flag is on for it.
        FeatureFlagPrefs.storeFlag(RuntimeEnvironment.getApplication(), FeatureFlagManager.encodeStoreId("Store A") + ":"
                + RuntimeEnvironment.getApplication().getString(R.string.rfandroid_workspace_hub), true);
        FeatureFlags.init(RuntimeEnvironment.getApplication());
        StoreBrowserActivity browser = Robolectric.buildActivity(StoreBrowserActivity.class, new Intent().putExtra("storeID", "Store A")).setup().get();
        browser.findViewById(R.id.browser_settings).performClick();
        PreferencesActivity settings = next(browser, PreferencesActivity.class);
        Fragment host = settings.getSupportFragmentManager().findFragmentById(R.id.preferences_nav_host);
        click((PreferenceFragmentCompat) host.getChildFragmentManager().getPrimaryNavigationFragment(), "workspaceHubSettingsKey");
        PreferenceFragmentCompat hub = (PreferenceFragmentCompat) host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertEquals(null, WorkspaceHubManager.getOrCreateHub(settings));
        click(hub, "enableWorkspaceHub");
        WorkspaceHubView ranger = WorkspaceHubManager.getOrCreateHub(settings);
        // The beacon configuration offers the resources the store browser tells the hub of; the one
        // chosen there is the one a scanned hub code asks the store browser for.
        List<String> asked = new ArrayList<>();
        ranger.setCallback(new WorkspaceHubView.HubStateListener() {
            public void onResult(boolean success, String resource) {
                asked.add(resource);
            }

            public Pair<String, List<String>> getDeviceInfo() {
                return new Pair<>("Store A", Arrays.asList("Desktop", "Mail"));
            }
        });
        click(hub, "beaconConfiguration");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ((BeaconPreferenceDialog)
                hub.getParentFragmentManager().findFragmentByTag("beaconConfiguration")).getDialog();
        ((Spinner) dialog.findViewById(R.id.hub_spinner)).setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ranger.setMessage("hub,10.1.2.3");
        assertEquals(Arrays.asList("Mail"), asked);
        ranger.disconnect();
    }

    @Test
    public void theDemoIntroductionOpensTheDemoRegistration() throws Exception {
        DemoFeaturesActivity intro = Robolectric.buildActivity(DemoFeaturesActivity.class).setup().get();
        intro.findViewById(R.id.demo_features_start).performClick();
        assertNotNull(next(intro, DemoActivity.class).findViewById(R.id.welcome_add));
    }

    @Test
    public void retryAfterANetworkFailureStartsTheRoutingAgain() throws Exception {
        NetworkFailureActivity failure = Robolectric.buildActivity(NetworkFailureActivity.class).setup().get();
        failure.findViewById(R.id.network_failure_retry).performClick();
        next(failure, SplashActivity.class);
    }

    @Test
    public void addingAnAccountAtAServerOfTwoStoresAsksForOneInTheStoreSelector() throws Exception {
        StoreHost host = new StoreHost(0, new File("stubs/storehost/data")).start();
        try {
            koin.context.KoinTestReset.emptyStoreDatabase();
            // Feature flags off (the user's per-store setting): their SDK key is unobfuscated by a native library that is not here.
            launchdarkly.LaunchDarklyProvider.Companion.getInstance().storeSetting(host.baseUrl(), false, RuntimeEnvironment.getApplication());
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            ((EditText) welcome.findViewById(R.id.welcome_address)).setText(host.baseUrl());
            welcome.findViewById(R.id.welcome_add).performClick();
            StoreSelectorActivity selector = next(welcome, StoreSelectorActivity.class);
            AlertDialog prompt = null;
            for (int i = 0; i < 3000 && prompt == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                prompt = ShadowAlertDialog.getLatestAlertDialog();
            }
            assertNotNull(prompt);
            shadowOf(prompt).clickOnItem(0);
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            for (int i = 0; i < 3000 && !selector.isFinishing(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(selector.isFinishing());
            // The add-store thread goes on with the picked store: it ends here, not in a later test.
            for (int i = 0; i < 3000 && StoreRepositoryImpl.getInstance().getAllStoreInputs().isEmpty(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(1, StoreRepositoryImpl.getInstance().getAllStoreInputs().size());
        } finally {
            endUseCases();
            host.stop();
        }
    }

    @Test
    public void withAStoreSavedTheStartOpensTheAccountListWhosePickOpensTheStoreBrowserWithItsDeviceAccessSettings() throws Exception {
        StoreHost host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest").start();
        try {
            koin.context.KoinTestReset.emptyStoreDatabase();
            launchdarkly.LaunchDarklyProvider.Companion.getInstance().storeSetting(host.baseUrl(), false, RuntimeEnvironment.getApplication());
            CountDownLatch added = new CountDownLatch(1);
            ServiceLocator.getWorkflow().execute(new StoreLaunchUseCase(), ReceiverModule.createAuthRequest(host.baseUrl(), null, true, true),
                    new UseCase.UseCaseCallback<LoginParamsResponse>() {
                        @Override public void onSuccess(LoginParamsResponse response) { added.countDown(); }
                        @Override public void onError(LoginParamsResponse response) { added.countDown(); }
                    });
            for (int i = 0; i < 3000 && !added.await(20, TimeUnit.MILLISECONDS); i++) ShadowLooper.idleMainLooper();

            // With a store saved, the start routes to the account list.
            StoreListActivity accounts = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), StoreListActivity.class);
            RecyclerView list = accounts.findViewById(R.id.store_list);
            for (int i = 0; i < 3000 && list.getChildCount() == 0; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
            list.getChildAt(0).performClick();
            StoreBrowserActivity browser = next(accounts, StoreBrowserActivity.class);

            // With a store added, the settings' store settings open its device access screen.
            browser.findViewById(R.id.browser_settings).performClick();
            PreferencesActivity settings = next(browser, PreferencesActivity.class);
            Fragment navHost = settings.getSupportFragmentManager().findFragmentById(R.id.preferences_nav_host);
            Fragment shown = navHost.getChildFragmentManager().getPrimaryNavigationFragment();
            for (int i = 0; i < 3000 && ((PreferenceFragmentCompat) shown).findPreference("storeSettings").getOnPreferenceClickListener() == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            click((PreferenceFragmentCompat) shown, "storeSettings");
            for (int i = 0; i < 3000 && shown == navHost.getChildFragmentManager().getPrimaryNavigationFragment(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(CSTSettingsFragment.class, navHost.getChildFragmentManager().getPrimaryNavigationFragment().getClass());
        } finally {
            endUseCases();
            host.stop();
        }
    }
}
