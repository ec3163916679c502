package com.pelvaro.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.StoreLaunchUseCase;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.detect.GatewayStoreTest;
import app.storeflow.LoginParamsResponse;
import storehost.StoreHost;

/** Adding a store whose sign-in refuses a wrong password: the form comes again with the error, and the right password adds the store. */
@RunWith(RobolectricTestRunner.class)
public class SignInRetryTest {
    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void aWrongPasswordShowsTheFormAgainWithItsErrorAndTheRightOneAddsTheStore() throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase();
        StoreHost host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Store").start();
        GatewayStoreTest.buildSignInActivityOnce();
        List<String> errors = new ArrayList<>();
        AtomicReference<LoginParamsResponse> result = new AtomicReference<>();
        Dialog answered = null;
        try {
            launchdarkly.LaunchDarklyProvider.Companion.getInstance().storeSetting(host.baseUrl(), false, RuntimeEnvironment.getApplication());
            CountDownLatch done = new CountDownLatch(1);
            ServiceLocator.getWorkflow().execute(new StoreLaunchUseCase(), ReceiverModule.createAuthRequest(host.baseUrl(), null, true, true),
                    new UseCase.UseCaseCallback<LoginParamsResponse>() {
                        @Override public void onSuccess(LoginParamsResponse response) { result.set(response); done.countDown(); }
                        @Override public void onError(LoginParamsResponse response) { result.set(response); done.countDown(); }
                    });
            for (int i = 0; i < 1200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent().getClassName().equals(AuthDialogActivity.class.getName())) {
                    Robolectric.buildActivity(AuthDialogActivity.class, next).setup();
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                View form = dialog == null || dialog == answered || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
                if (form != null && form.findViewWithTag(AutomationCredentialTypeId.PASSWORD) != null) {
                    View password = form.findViewWithTag(AutomationCredentialTypeId.PASSWORD);
                    View layout = password;
                    while (!(layout instanceof TextInputLayout)) layout = (View) layout.getParent();
                    errors.add(String.valueOf(((TextInputLayout) layout).getError()));
                    ((EditText) form.findViewWithTag(AutomationCredentialTypeId.USERNAME)).setText("alice");
                    ((EditText) password).setText(errors.size() == 1 ? "wrong" : "s3cret");
                    GatewayStoreTest.logOnButton(form, "Log On").performClick();
                    answered = dialog;
                }
            }
        } finally {
            host.stop();
        }
        assertEquals(Arrays.asList("null", "Incorrect user name or password"), errors);
        assertEquals(String.valueOf(result.get().getError()), ResponseType.STORE_LOADED, result.get().getResponseType());
        ShadowLooper.idleMainLooper();
        assertFalse("the sign-in form is closed", answered.isShowing());
    }
}
