package com.pelvaro.client.Receiver.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.PromptContract.RequestType;
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicReference;

import app.storeflow.StringSetHolder;
import app.storeflow.TextPromptResponse;

/**
 * A server offers several choices (stores, domains): the prompt blocks its worker thread until the
 * user picks one in the dialog and confirms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectorPromptTest {

    @Test
    public void thePickedItemComesBack() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SelectorPrompt prompt = new SelectorPrompt(activity, activity.getLayoutInflater());
        StringSetHolder choices = new StringSetHolder(new LinkedHashSet<>(Arrays.asList("Store A", "Store B")), R.string.manage_accounts);
        AtomicReference<TextPromptResponse> result = new AtomicReference<>();
        Thread worker = new Thread(() -> result.set(prompt.show(RequestType.USER_SELECTOR, choices)));
        worker.start();

        AlertDialog dialog = null;
        for (int i = 0; i < 6000 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        worker.join(60000);

        assertEquals(PromptResponseType.USER_OK, result.get().getResponseType());
        assertEquals("Store B", result.get().getText());
    }
}
