/*
 * Starts RSATokenImportSuccessActivity fully and presses each of its two buttons. The outcome is
 * read from the Robolectric shadow: the intent of the next started activity, if any, and whether
 * the screen is finishing.
 */
package com.pelvaro.client.Receiver.ui.activities.softtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * After a soft token is imported: "generate a PIN" goes on to the passcode screen, "I have a PIN"
 * just closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RSATokenImportSuccessActivityTest {

    @Test
    public void generatePinOpensThePasscodeScreen() {
        RSATokenImportSuccessActivity activity = Robolectric.setupActivity(RSATokenImportSuccessActivity.class);
        // performClick runs the button's listener synchronously, so the started intent is already
        // recorded on the next line.
        activity.findViewById(R.id.tokenimportButtonGeneratePin).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSAShowPinPasscodeActivity.class.getName(), next.getComponent().getClassName());
        // The passcode screen receives the PIN as the string extra Pin, expected to be 0000 from
        // this button.
        assertEquals("0000", next.getStringExtra("Pin"));
        // This button both starts the next screen and closes this one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void havePinClosesWithoutANextScreen() {
        RSATokenImportSuccessActivity activity = Robolectric.setupActivity(RSATokenImportSuccessActivity.class);
        activity.findViewById(R.id.tokenimportButtonHavePin).performClick();

        // getNextStartedActivity returns null when nothing was started, so null shows this button
        // opened no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
