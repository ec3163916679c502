/*
 * Builds RSA PIN and passcode prompts as generic-form dialog requests and shows them through
 * DialogManagerImpl on a new background thread. Each prompt is laid out by buildPasscodeDialog as
 * optional heading rows, one text input with the id "textInput_Id" and one OK button, with the
 * cancel label passed separately. After the dialog returns, the runner reads that input by id and
 * sends it to a PinCallback as a String or a PasscodeCallback as a char array. It then disposes of
 * the dialog manager in every case.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.Context;
import android.content.res.Resources;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsLabel;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import com.pelvaro.auth.ui.AuthDialogManager;
import com.pelvaro.auth.ui.DialogManagerImpl;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class RsaUiAdapter {

    /**
     * Both callbacks are called on the worker thread that ran the dialog, so UI work inside them
     * must be posted to the main thread.
     */
    public interface PinCallback {
        /**
         * Called when the user has entered a pin.
         * @param pin the value the user entered
         */
        public void onPinEntered(String pin);

        /**
         * Called when the user has cancelled PIN entry.
         */
        public void onCancel();
    }

    public interface PasscodeCallback {
        /**
         * Called when the user has entered a passcode
         * @param passcode the passcode the user entered
         */
        public void onPasscodeEntered(char[] passcode);

        /**
         * Called when the user has cancelled passcode entry.
         */
        public void onCancel();
    }

    /**
     * The strings are passed positionally into promptSingleLineInput's message and label
     * parameters, so the title shows as the secondary heading and the PIN message becomes the
     * input's label.
     */
    public static void promptPin(Context ctx, PinCallback cb) {
        String title = ctx.getResources().getString(R.string.strRsaSecurId);
        String message = ctx.getResources().getString(R.string.strEnterPinMessage);

        promptSingleLineInput(title, message, true, ctx, cb);
    }

    /**
     * Unlike promptPin, this passes explicit OK and Cancel labels, and the input is always hidden.
     */
    public static void promptPasscode(Context ctx, PasscodeCallback cb) {
        Resources resources = ctx.getResources();
        String message = resources.getString(R.string.strRSAEnterPasswordMessage);
        String label = resources.getString(R.string.strPassword);
        String ok = resources.getString(R.string.strOk);
        String cancel = resources.getString(R.string.strCancel);

        showPasscodeDialog(message, label, ctx, ok, cancel, cb);
    }

    /**
     * A null title or message drops that heading row; null button labels fall back to the string
     * resources.
     */
    private static AuthDialogManager.DialogRequest buildPasscodeDialog(Context ctx, String title, String message, String label, boolean isHidden, String ok, String cancel) {

        Resources resources = ctx.getResources();

        if (ok == null) {
            ok = resources.getString(R.string.strOk);
        }

        if (cancel == null) {
            cancel = resources.getString(R.string.strCancel);
        }

        List<GenericFormsRequirement> dialogElements = new ArrayList<GenericFormsRequirement>();

        if (title != null) {
            GenericFormsRequirement header = new GenericFormsRequirement();
            header.credential = new GenericFormsCredential();
            header.label = new GenericFormsLabel();
            // The "heading" type is used for the title and "heading2" for the message, which gives
            // two levels of heading.
            header.label.type = "heading";
            header.label.text = title;
            dialogElements.add(header);
        }

        if (message != null) {
            GenericFormsRequirement header = new GenericFormsRequirement();
            header.credential = new GenericFormsCredential();
            header.label = new GenericFormsLabel();
            header.label.type = "heading2";
            header.label.text = message;
            dialogElements.add(header);
        }

        GenericFormsRequirement passcodeInput = new GenericFormsRequirement();
        passcodeInput.credential = new GenericFormsCredential();
        // The runners read the result back with this exact id, so changing it here breaks both of
        // them.
        passcodeInput.credential.id = "textInput_Id";
        passcodeInput.credential.type = "none";
        passcodeInput.label = new GenericFormsLabel();
        passcodeInput.label.type = "plain";
        passcodeInput.label.text = label;
        GenericFormsTextInput textInput = new GenericFormsTextInput();
        passcodeInput.input = textInput;
        // When isHidden is true the input is masked as a secret field.
        textInput.bSecret = isHidden;
        dialogElements.add(passcodeInput);

        GenericFormsRequirement okButton = new GenericFormsRequirement();
        okButton.credential = new GenericFormsCredential();
        okButton.credential.id = "positive_Id";
        okButton.credential.type = "none";
        okButton.label = new GenericFormsLabel();
        okButton.label.type = "none";
        GenericFormsButtonInput buttonInput = new GenericFormsButtonInput();
        okButton.input = buttonInput;
        buttonInput.buton = ok;

        dialogElements.add(okButton);

        // The cancel label goes to the DialogRequest itself rather than being added as a form
        // element like the OK button.
        return new AuthDialogManager.DialogRequest(dialogElements.toArray(new GenericFormsRequirement[dialogElements.size()]), cancel);
    }

    private static void showPasscodeDialog(final String message, final String label, final Context ctx, final String ok, final String cancel, final PasscodeCallback cb) {

        // showDialog returns the user's result directly, so it waits for the user; running it on a
        // new thread keeps that wait off the caller's thread.
        new Thread(() -> runPasscodeDialog(ctx, message, label, ok, cancel, cb)).start();
    }

    private static void runPasscodeDialog(Context ctx, String message, String label, String ok, String cancel, PasscodeCallback cb) {
        DialogManagerImpl dmi = new DialogManagerImpl(ctx);

        try {
            AuthDialogManager.DialogRequest dialogRequest = buildPasscodeDialog(ctx, null, message, label, true, ok, cancel);

            final AuthDialogManager.DialogResult dialogResult = dmi.showDialog(dialogRequest);

            switch (dialogResult.getResponseType()) {
                case USER_SUBMIT:
                    // The passcode is handed over as a char array rather than a String.
                    cb.onPasscodeEntered(dialogResult.getCredential().findSingleValue("textInput_Id").toCharArray());
                    break;
                case USER_CANCEL:
                    cb.onCancel();
                    break;
                // Any response type other than submit or cancel is logged and treated as a cancel.
                default:
                    AppLog.error("RSAUIAdapter", "collectRSAPasscode got unhandled response code from the UI " + dialogResult.getResponseType());
                    cb.onCancel();
            }

        } catch (Exception e) {
            AppLog.error("RSAUIAdapter", "collectRSAPasscode caught exception " + e);
            cb.onCancel();
        } finally {
            // The dialog manager is disposed of on every path, including after an exception.
            dmi.dispose();
        }
    }

    private static void promptSingleLineInput(String message, String label, boolean isHidden,
                                              Context ctx, PinCallback callback) {

        new Thread(() -> runSingleLineInputDialog(ctx, message, label, isHidden, callback)).start();
    }

    private static void runSingleLineInputDialog(Context ctx, String message, String label, boolean isHidden, PinCallback callback) {

        DialogManagerImpl dmi = new DialogManagerImpl(ctx);

        try {
            // No title row and default button labels are used here, so only the message, the input
            // and OK appear.
            AuthDialogManager.DialogRequest dialogRequest = buildPasscodeDialog(ctx, null, message, label, isHidden, null, null);

            final AuthDialogManager.DialogResult dialogResult = dmi.showDialog(dialogRequest);

            switch (dialogResult.getResponseType()) {
                case USER_SUBMIT:
                    callback.onPinEntered(dialogResult.getCredential().findSingleValue("textInput_Id"));
                    break;
                case USER_CANCEL:
                    callback.onCancel();
                    break;
                default:
                    AppLog.error("RSAUIAdapter", "collectRSAPasscode got unhandled response code from the UI " + dialogResult.getResponseType());
                    callback.onCancel();
            }

        } catch (Exception e) {
            AppLog.error("RSAUIAdapter", "collectSingleLineInput caught exception " + e);
            callback.onCancel();
        } finally {
            dmi.dispose();
        }
    }
}
