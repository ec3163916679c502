/*
 * Drives the legal compliance dialog shown by showComplianceDialog inside a Robolectric activity.
 * shownDialog idles the main looper so the pending fragment transaction runs, then finds the
 * dialog by its tag. Accepting must run the continuation once, set the privacy-policy-shown flag
 * and remove the dialog. Declining opens an exit confirmation; only its exit button finishes the
 * activity, and the flag stays unset.
 */
package com.pelvaro.client.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The consent dialog of the Baidu flavour: accepting records the consent and runs the caller's
 * continuation; declining asks before leaving.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ComplianceDialogTest {

    /**
     * Showing the dialog posts a fragment transaction to the main looper, so without idling first
     * the tag lookup returns null.
     */
    private static DialogFragment shownDialog(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LegalComplianceDialogFragment");
    }

    @Test
    public void acceptingRecordsConsentAndContinues() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AtomicInteger continued = new AtomicInteger();

        // The continuation is a Kotlin function returning Unit, so the lambda returns
        // Unit.INSTANCE; the counter records how many times it ran.
        BaiduHelper.showComplianceDialog(activity, activity.getSupportFragmentManager(), () -> {
            continued.incrementAndGet();
            return kotlin.Unit.INSTANCE;
        });
        DialogFragment dialog = shownDialog(activity);
        View view = dialog.requireView();
        assertEquals(activity.getString(R.string.legal_compliance_heading),
                ((TextView) view.findViewById(R.id.heading_text)).getText().toString());
        // The flag is still false while the dialog is up, so the later true comes from the accept
        // click.
        assertFalse(BaiduHelper.isPrivacyPolicyShown(activity));

        view.findViewById(R.id.accept_button).performClick();
        // Idling after the click lets any work it posted finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, continued.get());
        assertTrue(BaiduHelper.isPrivacyPolicyShown(activity));
        // A null lookup shows the dialog fragment was removed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LegalComplianceDialogFragment"));
    }

    @Test
    public void decliningAsksBeforeLeaving() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        BaiduHelper.showComplianceDialog(activity, activity.getSupportFragmentManager(), () -> kotlin.Unit.INSTANCE);
        DialogFragment dialog = shownDialog(activity);

        dialog.requireView().findViewById(R.id.decline_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // getLatestDialog returns the most recently shown dialog, which here is the confirmation
        // opened by the decline click.
        android.app.Dialog confirmation = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_confirmation_message),
                ((TextView) confirmation.findViewById(R.id.dialog_message)).getText().toString());
        // The decline click alone does not finish the activity; only the exit button below does.
        assertFalse(activity.isFinishing());

        confirmation.findViewById(R.id.exit_button).performClick();
        assertTrue(activity.isFinishing());
        // Leaving through exit keeps the consent unrecorded.
        assertFalse(BaiduHelper.isPrivacyPolicyShown(activity));
    }
}
