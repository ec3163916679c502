package com.pelvaro.client.Receiver.usecases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;
import com.pelvaro.client.Receiver.usecases.downloaders.LogDownloader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.AuthResponse;
import app.storeflow.LogDownloadResponse;
import app.storeflow.LogFileRequest;

/** A store that needs domain credentials: the prompt shows the log-on form and hands back what the user typed. */
@RunWith(RobolectricTestRunner.class)
public class CredentialPromptUseCaseTest {

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    private static void collectEditTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void theTypedCredentialsComeBackFromTheLogOnPrompt() throws Exception {
        AtomicReference<AuthResponse> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ServiceLocator.getWorkflow().execute(DependencyFactory.createCitrixTask(),
                DependencyFactory.createAuthRequestFor(AuthType.DOMAIN, "http://pna.example.test/", null),
                new UseCase.UseCaseCallback<AuthResponse>() {
                    @Override
                    public void onSuccess(AuthResponse response) {
                        result.set(response);
                        done.countDown();
                    }

                    @Override
                    public void onError(AuthResponse response) {
                        result.set(response);
                        done.countDown();
                    }
                });
        Intent screen = null;
        for (int i = 0; i < 2400 && screen == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(screen);
        Robolectric.buildActivity(DialogActivity.class, screen).setup();
        AlertDialog dialog = null;
        for (int i = 0; i < 2400 && dialog == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(dialog.getWindow().getDecorView(), fields);
        assertEquals(3, fields.size());
        fields.get(0).setText("ann");
        fields.get(1).setText("s3cret");
        fields.get(2).setText("CORP");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 2400 && !done.await(25, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }

        assertEquals(ResponseType.CREDENTIALS_FOUND, result.get().getResponseType());
        assertEquals("ann", result.get().getCredential().getUserName());
        assertEquals("s3cret", result.get().getCredential().getPassword());
        assertEquals("CORP", result.get().getCredential().getDomain());
    }

    @Test
    public void aFailedPromptReachesTheCallbacksErrorSide() {
        AtomicReference<String> side = new AtomicReference<>();
        new ResponseDispatcher<AuthResponse>(new UnhandledResponseCallback() {
            @Override
            public void handleResponse(AuthResponse response) {
                side.set("success");
            }

            @Override
            public void reportError(AuthResponse response) {
                side.set("error");
            }
        }).onError(new AuthResponse(ErrorType.ERROR_CFACTORY_CREDENTIAL_NULL, "http://pna.example.test/"));
        assertEquals("error", side.get());
    }

    @Test
    public void aFailedLogDownloadReachesTheCallbacksErrorSide() {
        AtomicReference<String> side = new AtomicReference<>();
        new LogDownloader().execute(new LogFileRequest(""), new ResponseDispatcher<>(new UnhandledResponseCallback() {
            @Override
            public void handleResponse(LogDownloadResponse response) {
                side.set("success");
            }

            @Override
            public void reportError(LogDownloadResponse response) {
                side.set("error");
            }
        }));
        assertEquals("error", side.get());
    }
}
