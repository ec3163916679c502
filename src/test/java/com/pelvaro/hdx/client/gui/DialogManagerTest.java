package com.pelvaro.hdx.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.cck.jsse.ssl.CitrixSSLException;
import com.pelvaro.hdx.client.session.Session;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogManagerTest {

    private static DialogManager dialogManager(Context context, Session session) {
        return new DialogManager(context, new Handler(Looper.getMainLooper()), null, dialog -> { },
                session.getWindowManager());
    }

    /** The engine thread waiting on a prompt gets false back when the user declines it. */
    @Test
    public void declinedPromptAnswersFalse() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Session session = new Session();
        session.getWindowManager().getDialogManager().setActivity(activity);
        DialogManager dialogs = dialogManager(activity, session);
        AtomicReference<Thread> engineThread = new AtomicReference<>();
        ExecutorService engine = Executors.newSingleThreadExecutor();
        try {
            Future<Boolean> answer = engine.submit(() -> {
                engineThread.set(Thread.currentThread());
                return dialogs.awaitEvent("Untrusted server", "Connect anyway?");
            });
            AlertDialog prompt = null;
            for (int i = 0; i < 1000 && prompt == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            }
            assertNotNull("the prompt was not shown", prompt);
            for (int i = 0; i < 1000 && engineThread.get().getState() != Thread.State.WAITING; i++) {
                Thread.sleep(10);
            }

            prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(answer.get(10, TimeUnit.SECONDS));
        } finally {
            engine.shutdownNow();
        }
    }

    /** A plain TLS handshake failure gets the default error text. */
    @Test
    public void plainHandshakeFailureGetsTheDefaultMessage() {
        Context context = RuntimeEnvironment.getApplication();
        DialogManager dialogs = dialogManager(context, new Session());

        assertEquals(context.getString(R.string.defaultErrorMessage),
                dialogs.errorMessage(new SSLHandshakeException("handshake failed")));
    }

    /** An SSL SDK failure with a known code shows that code's detail text. */
    @Test
    public void sslSdkFailureShowsTheDetailOfItsCode() {
        Context context = RuntimeEnvironment.getApplication();
        DialogManager.loadSslExceptionClass();
        DialogManager dialogs = dialogManager(context, new Session());

        assertEquals("The connection to the remote computer was lost (error 3).",
                dialogs.errorMessage(new CitrixSSLException("lost", null, 3)));
    }
}
