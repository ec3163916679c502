package com.pelvaro.client.Receiver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A receiver:// link reaches its presenter, and what the presenter or its client refuses shows in the error dialog. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolHandlerActivityTest {
    @After public void stop() { koin.context.KoinTestReset.stop(); }

    @Test
    public void aRefusedHttpLinkShowsTheErrorDialogAndItsOkLeavesTheScreen() throws Exception {
        String query = Base64.encodeToString("action=launch&serverProtocolVersion=1&ticket=T1&transport=http".getBytes(), Base64.NO_WRAP);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("receiver://127.0.0.1:1/Citrix/Store/x/" + query));
        ProtocolHandlerActivity activity = Robolectric.buildActivity(ProtocolHandlerActivity.class, link).setup().get();
        AlertDialog dialog = null;
        for (int i = 0; i < 600 && dialog == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Exception while posting the response (Direct SF):CLEARTEXT communication not enabled for client",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
