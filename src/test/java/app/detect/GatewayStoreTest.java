package app.detect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.auth.ui.AuthDialogActivity;
import com.pelvaro.auth.ui.AutomationCredentialTypeId;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.StoreLaunchUseCase;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.storeflow.LoginParamsResponse;
import storehost.StoreHost;

/** Adding a gateway's address: detection finds the gateway, the user logs on to it, and the store behind it is added. */
@RunWith(RobolectricTestRunner.class)
public class GatewayStoreTest {
    private StoreHost host;
    private int prompts;

    @Before
    public void start() throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase();
        // The gateway's store alone, as StoreJobTest does, so that no store choice is asked.
        host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest").start();
        buildSignInActivityOnce();
    }

    @After
    public void stop() {
        host.stop();
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void addingAGatewayLogsOnAndAddsTheStoreBehindIt() throws Exception {
        // The first log-on is refused (a wrong password), so the form comes again.
        LoginParamsResponse added = addGateway();
        assertEquals(String.valueOf(added.getError()), ResponseType.STORE_LOADED, added.getResponseType());
        assertEquals(2, prompts);
        assertEquals(1, ((StoreFrontStore) added.getStore()).getResources().size());
    }

    @Test
    public void anAnonymousGatewayAsksNothing() throws Exception {
        host.withSetting("gateway.signin", "none");
        LoginParamsResponse added = addGateway();
        assertEquals(String.valueOf(added.getError()), ResponseType.STORE_LOADED, added.getResponseType());
        assertEquals(0, prompts);
    }

    /** Adds the gateway's address as the app does, answering its log-on form. */
    private LoginParamsResponse addGateway() throws Exception {
        // Feature flags off (the user's per-store setting), as StoreJobTest does.
        launchdarkly.LaunchDarklyProvider.Companion.getInstance().storeSetting(host.gatewayUrl(), false, RuntimeEnvironment.getApplication());
        AtomicReference<LoginParamsResponse> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ServiceLocator.getWorkflow().execute(new StoreLaunchUseCase(), ReceiverModule.createAuthRequest(host.gatewayUrl(), null, true, false),
                new UseCase.UseCaseCallback<LoginParamsResponse>() {
                    @Override
                    public void onSuccess(LoginParamsResponse response) {
                        result.set(response);
                        done.countDown();
                    }

                    @Override
                    public void onError(LoginParamsResponse response) {
                        result.set(response);
                        done.countDown();
                    }
                });
        for (int i = 0; i < 1200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(AuthDialogActivity.class.getName())) {
                Robolectric.buildActivity(AuthDialogActivity.class, next).setup();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            View form = dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
            if (form != null && form.findViewWithTag(AutomationCredentialTypeId.USERNAME) != null) {
                ((EditText) form.findViewWithTag(AutomationCredentialTypeId.USERNAME)).setText("alice");
                ((EditText) form.findViewWithTag(AutomationCredentialTypeId.PASSWORD)).setText(prompts++ == 0 ? "wrong" : "s3cret");
                logOnButton(form, RuntimeEnvironment.getApplication().getString(R.string.AUTHMAN_IDS_LOGON_BUTTON_LABEL)).performClick();
            }
        }
        return result.get();
    }

    /**
     * Builds the sign-in activity once: the app waits 10 s for it to start (AuthDialogActivity.getInstance), and the
     * test process's first build of it took longer than that on a busy machine.
     */
    public static void buildSignInActivityOnce() {
        Robolectric.buildActivity(AuthDialogActivity.class).setup().destroy();
    }

    /** The button with this label in a view tree (the sign-in form's), or null. */
    public static Button logOnButton(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = logOnButton(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
