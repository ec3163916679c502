/*
 * Shows a LeaseLaunchErrorDialog on a bare Activity for an error code mapped through
 * LeaseLaunchErrorType.fromCode. The helper returns the text of the dialog's message view, and the
 * two tests compare that text for a known code and an unknown one.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.shield.launch.LeaseLaunchErrorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A failed lease launch shows its reason: a lease error with its own text, any other code with the generic one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LeaseLaunchErrorDialogTest {

    private String show(int errorCode) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        new LeaseLaunchErrorDialog(activity, activity.getLayoutInflater())
                .showLeaseError(LeaseLaunchErrorType.fromCode(errorCode), "tx1");
        // Idling the main looper runs anything the dialog call posted before the latest dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The text is read from the R.id.message view inside the dialog's layout.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void aMissingLeaseIsToldAsSuch() {
        // Both the code 3000 and the transaction tx1 are placed in the lease-specific text.
        assertEquals("No connection lease is stored for this app on the device. (error 3000, transaction tx1)", show(3000));
    }

    @Test
    public void anUnknownCodeIsShownAsAnInvalidLeaseError() {
        // 4711 is not a known code, so fromCode falls back to a type reported as error -1. The
        // generic text then shows -1, not 4711.
        assertEquals("The session could not be started (error -1, transaction tx1).", show(4711));
    }
}
