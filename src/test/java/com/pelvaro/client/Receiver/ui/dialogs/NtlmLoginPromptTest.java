package com.pelvaro.client.Receiver.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.PromptContract.RequestType;
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import app.storeflow.HintedPromptResponse;
import app.storeflow.ValueParams;

/**
 * A server asks for Windows credentials: the prompt blocks its worker thread, shows the log-on
 * dialog on the main thread and hands back what the user typed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NtlmLoginPromptTest {

    @Test
    public void userNameAndPasswordComeBackFromTheDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NtlmLoginPrompt prompt = new NtlmLoginPrompt(activity, activity.getLayoutInflater());
        AtomicReference<HintedPromptResponse> result = new AtomicReference<>();
        Thread worker = new Thread(() -> result.set(prompt.promptUser(RequestType.NTLM_LOGIN, new ValueParams("intranet.example.com"))));
        worker.start();

        AlertDialog dialog = null;
        for (int i = 0; i < 6000 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        assertEquals("intranet.example.com", ((TextView) dialog.findViewById(R.id.ntlm_message)).getText().toString());
        ((EditText) dialog.findViewById(R.id.ntlm_username)).setText("ann");
        ((EditText) dialog.findViewById(R.id.ntlm_password)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        worker.join(60000);

        assertEquals(PromptResponseType.USER_OK, result.get().getResponseType());
        assertEquals("ann", result.get().getPrompt());
        assertEquals("secret", result.get().getHint());
    }

    @Test
    public void otherRequestTypesAreRefusedWithoutADialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HintedPromptResponse response = new NtlmLoginPrompt(activity, activity.getLayoutInflater())
                .promptUser(RequestType.CERT_LIST, new ValueParams("x"));
        assertEquals(PromptResponseType.INVALID_REQUEST, response.getResponseType());
    }
}
