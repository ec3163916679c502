package com.pelvaro.client.Receiver.presenters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.EditText;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ConfigView;
import com.pelvaro.client.Receiver.contracts.ConfigurationHandler;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.ui.activities.WelcomeActivity;
import com.pelvaro.sdk.appcore.api.MamSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import storehost.StoreHost;

/** Adding an account by address, through the presenter that the welcome screen builds. */
@RunWith(RobolectricTestRunner.class)
public class WelcomePresenterTest {

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void anAddressThatIsNoUrlIsRejectedAndNoStoreIsOpened() {
        List<Object> errors = new ArrayList<>();
        ConfigView view = (ConfigView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConfigView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onError")) {
                        errors.add(args[0]);
                    }
                    return null;
                });
        ConfigurationHandler presenter = ReceiverModule.createWelcomePresenter(view, null);

        presenter.applyDiscovery("store.example.test:notaport", "store.example.test:notaport");

        assertEquals(List.of(ErrorType.ERROR_DETECTION_CANNOT_DETECT_SERVER), errors);
    }

    /**
     * A store that names its device-management server, added on the welcome screen, starts the
     * managed-app SDK (the MDM SDK's requests fail here: the app's client takes TLS only), and the
     * screen keeps it; its app-lock check has run.
     */
    @Test
    public void addingAStoreWithAManagementServerStartsTheManagedAppSdk() throws Exception {
        StoreHost host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest");
        host.withSetting("store.Guest.xms", host.baseUrl()).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            koin.context.KoinTestReset.emptyStoreDatabase();
            launchdarkly.LaunchDarklyProvider.Companion.getInstance().storeSetting(host.baseUrl(), false, app);
            shadowOf((RestrictionsManager) app.getSystemService(Application.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            ((EditText) welcome.findViewById(R.id.welcome_address)).setText(host.baseUrl());
            welcome.findViewById(R.id.welcome_add).performClick();
            for (int i = 0; i < 3000 && ReflectionHelpers.getField(welcome, "mamSdk") == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            MamSdk sdk = ReflectionHelpers.getField(welcome, "mamSdk");
            assertNotNull(sdk);
            assertFalse(sdk.isAppLocked());
        } finally {
            host.stop();
            // The SDK's singletons end with this test, as with its process on a device.
            MamSdk.setInstance(null);
            ReflectionHelpers.setStaticField(Class.forName("com.pelvaro.sdk.appcore.api.MamManager"), "instance", null);
            com.pelvaro.sdk.mamservices.implementation.MAMServicesImpl.discardInstance(RuntimeEnvironment.getApplication());
        }
    }
}
