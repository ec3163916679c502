/*
 * Shows a StoreWarningDialog on a bare Activity with a counter as its continue callback, then
 * presses OK or Cancel. Each test checks the counter and whether the dialog is still showing. The
 * counter is a call count, so 1 after OK means the callback ran once and 0 after Cancel means it
 * never ran.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adding a store over plain HTTP asks first: OK goes on with the addition, Cancel drops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreWarningDialogTest {

    private AlertDialog warn(AtomicInteger confirmed) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The callback is confirmed::incrementAndGet, so each call adds one to the counter.
        new StoreWarningDialog(activity, activity.getLayoutInflater()).showWarning(1, confirmed::incrementAndGet, true);
        // Idles the main looper so the dialog is showing before the latest one is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void okGoesOnWithTheHttpStore() {
        AtomicInteger confirmed = new AtomicInteger();
        AlertDialog dialog = warn(confirmed);
        // The warning is read from the shadow's message, which holds the text given to the dialog.
        assertEquals("This account uses HTTP. Your data will not be encrypted.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted before the counter is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, confirmed.get());
        // OK also closes the dialog after continuing.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelDropsIt() {
        AtomicInteger confirmed = new AtomicInteger();
        AlertDialog dialog = warn(confirmed);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel leaves the counter at 0, so the addition does not go on, and the dialog still
        // closes.
        assertEquals(0, confirmed.get());
        assertFalse(dialog.isShowing());
    }
}
