package com.pelvaro.client.Receiver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.auth.ui.AuthDialogActivity;
import com.pelvaro.auth.ui.AutomationCredentialTypeId;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.StoreLaunchUseCase;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.detect.GatewayStoreTest;
import app.storeflow.LoginParamsResponse;
import storehost.StoreHost;

/** A pinned app's home-screen shortcut launches it: its screen fetches the ICA file through the pinned-apps presenter and opens the session. */
@RunWith(RobolectricTestRunner.class)
public class PinnedShortcutLaunchTest {
    private StoreHost host;

    @Before
    public void start() throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase();
        host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Store,Legacy").start();
        GatewayStoreTest.buildSignInActivityOnce();
    }

    @After
    public void stop() {
        host.stop();
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void aPnaShortcutLaunchesItsAppAndAnUnknownStoreShowsTheError() throws Exception {
        String address = host.baseUrl() + "Citrix/Legacy/";
        // The shortcut's intent as StoreShortcutHelper builds it for a PNA store's app.
        Intent shortcut = new Intent(Intent.ACTION_MAIN).putExtra("STORE_SHORTCUT_ID", addStore(address))
                .putExtra("RESOURCE_URI_DETAIL", address + "PNAgent/launch.aspx").putExtra("PIN_RESOURCE_ID", "Notepad");
        assertTrue(launch(shortcut).contains("InitialProgram=#Notepad"));

        ShortcutAppsLaunchActivity gone = Robolectric.buildActivity(ShortcutAppsLaunchActivity.class,
                new Intent(shortcut).putExtra("STORE_SHORTCUT_ID", "Removed Store")).setup().get();
        assertEquals("ERROR_SF_SUBSCRITPION_STORE_NULL", ((TextView) gone.findViewById(R.id.splash_status)).getText().toString());
    }

    /** A StoreFront store's shortcut carries its app's launch address: the ICA text is fetched from there after the store's sign-in. */
    @Test
    public void aStoreFrontShortcutLaunchesItsAppFromItsLaunchAddress() throws Exception {
        String address = host.baseUrl() + "Citrix/Store/";
        Intent shortcut = new Intent(Intent.ACTION_MAIN).putExtra("STORE_SHORTCUT_ID", addStore(address))
                .putExtra("RESOURCE_URI_DETAIL", address + "resources/v2/Calculator/launch/ica");
        assertTrue(launch(shortcut).contains("InitialProgram=#Calculator"));

        // A launch address the store doesn't answer shows the fetch's own error.
        ShortcutAppsLaunchActivity failed = Robolectric.buildActivity(ShortcutAppsLaunchActivity.class,
                new Intent(shortcut).putExtra("RESOURCE_URI_DETAIL", address + "resources/v2/Removed/launch/ica")).setup().get();
        TextView status = failed.findViewById(R.id.splash_status);
        waitFor(() -> status.getText().toString().startsWith("ERROR"));
        assertEquals("ERROR_SF_ICA_RESPONSE_UNEXPECTED", status.getText().toString());
    }

    /** Adds the store at the address as the welcome screen does; returns its title, the shortcut's store id. */
    private static String addStore(String address) throws InterruptedException {
        launchdarkly.LaunchDarklyProvider.Companion.getInstance().storeSetting(address, false, RuntimeEnvironment.getApplication());
        AtomicReference<LoginParamsResponse> added = new AtomicReference<>();
        ServiceLocator.getWorkflow().execute(new StoreLaunchUseCase(), ReceiverModule.createAuthRequest(address, null, true, true),
                new UseCase.UseCaseCallback<LoginParamsResponse>() {
                    public void onSuccess(LoginParamsResponse response) { added.set(response); }
                    public void onError(LoginParamsResponse response) { added.set(response); }
                });
        waitFor(() -> added.get() != null);
        assertEquals(ResponseType.STORE_LOADED, added.get().getResponseType());
        return added.get().getStore().getTitle();
    }

    /** Opens the shortcut's screen and returns the ICA text of the session screen it starts. */
    private static String launch(Intent shortcut) throws InterruptedException {
        Robolectric.buildActivity(ShortcutAppsLaunchActivity.class, shortcut).setup();
        Intent session = waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.hasExtra("IntentKeyIcaFile") ? next : null;
        });
        return session.getStringExtra("IntentKeyIcaFile");
    }

    /** Waits for a value, filling the PNAgent log-on prompt or the store's sign-in form if one shows. */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 1200 && !isThere(value.get()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null && DialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildActivity(DialogActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            } else if (next != null && AuthDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildActivity(AuthDialogActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            }
            Dialog form = ShadowDialog.getLatestDialog();
            View password = form == null || !form.isShowing() ? null : form.getWindow().getDecorView().findViewWithTag(AutomationCredentialTypeId.PASSWORD);
            if (password != null) {
                ((EditText) form.getWindow().getDecorView().findViewWithTag(AutomationCredentialTypeId.USERNAME)).setText("alice");
                ((EditText) password).setText("s3cret");
                logOn(form.getWindow().getDecorView());
                continue;
            }
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                fill(dialog.getWindow().getDecorView());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        assertTrue(isThere(value.get()));
        return value.get();
    }

    private static boolean isThere(Object value) {
        return value != null && !Boolean.FALSE.equals(value);
    }

    private static void logOn(View view) {
        if (view instanceof Button && "Log On".contentEquals(((Button) view).getText())) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            logOn(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void fill(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setText("Password".contentEquals(((EditText) view).getHint()) ? "s3cret" : "alice");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fill(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
