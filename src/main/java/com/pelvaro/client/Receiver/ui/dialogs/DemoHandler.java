/*
 * Runs a two-step registration prompt. A terms dialog is requested first, and the form of name and
 * email fields is built and shown only after that dialog reports USER_OK. Steps pass between each
 * other as Messages whose what field is a MessageTypes ordinal; most are handed to
 * dispatchMessage, which runs handleMessage at once on the calling thread, while showing the
 * dialog is posted to the main looper. Button clicks become CHECK_RESPONSE messages, and each
 * outcome ends as one DetailedPromptResponse sent to the parent listener: the field values on OK,
 * or only the response type on cancel or error.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.injection.UIElementFactory;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.ui.elements.ButtonElement;
import com.pelvaro.client.Receiver.ui.elements.ConfirmEmailElement;
import com.pelvaro.client.Receiver.ui.elements.EditTextElement;
import com.pelvaro.client.Receiver.ui.elements.EmailElement;
import com.pelvaro.client.Receiver.ui.elements.HeaderElement;
import com.pelvaro.client.Receiver.ui.elements.IElement;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.DetailedPromptResponse;
import app.storeflow.TextParams;
import app.storeflow.ViewContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DemoHandler extends Handler {
    /**
     * Messages are built with ordinal() and decoded by indexing values, so the order of the
     * constants decides each message code, and the int given to the constructor is not stored.
     */
    private enum MessageTypes {
        LOAD_DIALOG(1),
        SHOW_DIALOG(2),
        CHECK_RESPONSE(3),
        ERROR_RESPONSE(4);
        /**
         * Cached copy of values(), so handleMessage does not allocate a new array for each
         * message.
         */
        private static MessageTypes[] values = MessageTypes.values();

        MessageTypes(final int typeRef) {
        }
    }
    /**
     * Click listener for the shown form; it holds the dialog through the weak reference passed to
     * its base class.
     */
    private class DemoDialogListener extends BaseDialog.WeakButtonListener {
        DemoDialogListener(WeakReference<BaseDialog> weak) {
            super(weak);
        }


        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
            super.onNegativeClick(dialog, which);
            // The cancel message is handled synchronously through dispatchMessage, so the parent
            // is told before the dialog is dismissed.
            sendCancel();
            dialog.dismiss();
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which) {
            // An invalid form leaves the dialog open so the user can correct it; only a valid form
            // is reported and dismissed.
            if (isFormValid()) {
                super.onPositiveClick(dialog, which);
                sendOk();
                dialog.dismiss();
            }
        }

        private void sendCancel() {
            sendCheckMessage(PromptParams.PromptResponseType.USER_CANCEL);
        }

        private void sendOk() {
            sendCheckMessage(PromptParams.PromptResponseType.USER_OK);
        }

        private boolean isFormValid() {
            // Each check returns 0 on success, and OR-ing keeps any non-zero result: 0 | 0 stays
            // valid, while 0 | 1 fails. Both lookups rely on buildForm having filled
            // dialogElements, which happens before this listener exists.
            int valid = 0; // valid = 0 means no error
            valid |= EditTextElement.validateAll(new ArrayList<>(dialogElements.values()));
            valid |= ((ConfirmEmailElement) dialogElements.get(IElement.UIType.CONFIRM_EMAIL_ADDR)).compareValue(dialogElements.get(IElement.UIType.EMAIL_ADDR));
            return valid == 0;
        }
    }

    private static final String LOG_TAG = "DemoHandler";

    /**
     * One dialog instance is reused: buildForm attaches the buttons to it, showLayout sets the
     * view, and release dismisses it.
     */
    private final BaseDialog dialog;
    private final TextParams formInfo;
    private final Context context;
    private final DemoTCHandler tcHandler;
    private final ModelListener responder;
    /**
     * Receives the terms dialog's result and routes it into onFormResult.
     */
    private final ModelListener<DetailedPromptResponse> callback;

    /**
     * Filled only by buildForm and keyed by field type; the validation and submit steps read from
     * it, and release empties it.
     */
    private Map<IElement.UIType, EditTextElement> dialogElements = new HashMap<>();

    /**
     * Bound to the main looper, so the posted showLayout runs on the UI thread.
     */
    public DemoHandler(ViewContext<TextParams> aContext) {
        super(aContext.getContext().getMainLooper());

        this.context = aContext.getContext();
        this.dialog = new BaseDialog(context, aContext.getInflater());
        this.responder = aContext.getParent();
        this.formInfo = aContext.getModel();
        this.callback = res -> onFormResult(res);

        // The terms step gets the same inflater and model but reports to callback rather than the
        // parent, so its result returns here before anything reaches responder.
        ViewContext<TextParams> dialogCtx = new ViewContext<TextParams>(context,
                aContext.getInflater(), aContext.getModel(), callback);

        // the terms of use come first; the form is loaded once they are accepted
        this.tcHandler = new DemoTCHandler(dialogCtx);
        this.tcHandler.requestTcDialog();
    }



    /**
     * Drops any pending posted showLayout so it cannot show a dialog after release, then dismisses
     * the dialog and forgets the fields.
     */
    void release() {
        removeCallbacksAndMessages(null);
        this.dialog.dismiss();
        this.dialogElements.clear();
    }

    @Override
    public void handleMessage(Message msg) {
        MessageTypes type;
        // A null message is answered with an application error to the parent rather than being
        // ignored.
        if (msg == null) {
            AppLog.info(LOG_TAG, "msg is null");
            sendErrorMessage(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
            return;
        }
        // what holds an ordinal: CHECK_RESPONSE is sent as 2, and values[2] maps it back.
        type = MessageTypes.values[msg.what];
        AppLog.info(LOG_TAG, "Handle Message:" + type);

        switch (type) {
            case LOAD_DIALOG:
                buildForm(formInfo.getText());
                break;
            case SHOW_DIALOG:
                if (msg.obj == null) {
                    AppLog.info(LOG_TAG, "Cannot Show dialog as view is empty");
                    sendErrorMessage(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
                    return;
                }

                final LinearLayout view = (LinearLayout) msg.obj;
                // Queued rather than shown inline, so the dialog appears on a later pass of the
                // main looper.
                post(() -> showLayout(view));
                break;
            case CHECK_RESPONSE:
                // A check message without a response type counts as an application error.
                PromptParams.PromptResponseType responseType = PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
                if (msg.obj != null) {
                    responseType = (PromptParams.PromptResponseType) msg.obj;
                }

                if (responseType.equals(PromptParams.PromptResponseType.USER_OK)) {
                    submitForm(responseType);
                } else {
                    reportResponse(responseType);
                }
                break;
            case ERROR_RESPONSE:
                responseType = PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
                if (msg.obj != null) {
                    responseType = (PromptParams.PromptResponseType) msg.obj;
                }
                reportResponse(responseType);
                break;
        }
    }

    /**
     * Creates the header, four text fields and two buttons, and lays the header and fields out
     * vertically. It attaches the buttons to the dialog, then hands the layout on as SHOW_DIALOG.
     * If any of the header or text fields cannot be created, the parent gets an application error
     * instead.
     */
    private void buildForm(String serverMsg) {
        List<EditTextElement> elements = new ArrayList<>();
        HeaderElement header = (HeaderElement) UIElementFactory.createElementFromResource(IElement.UIType.HEADER, R.string.DemoHeader);
        EditTextElement firstName = (EditTextElement) UIElementFactory.createElementFromResource(IElement.UIType.FIRST_NAME, R.string.FirstName);
        EditTextElement lastName = (EditTextElement) UIElementFactory.createElementFromResource(IElement.UIType.LAST_NAME, R.string.LastName);
        EmailElement email = (EmailElement) UIElementFactory.createElementFromResource(IElement.UIType.EMAIL_ADDR, R.string.Email);
        EditTextElement confirmEmail = (EditTextElement) UIElementFactory.createElementFromResource(IElement.UIType.CONFIRM_EMAIL_ADDR, R.string.ConfirmEmail);
        ButtonElement loginButton = (ButtonElement) UIElementFactory.createElementFromResource(IElement.UIType.BUTTON, R.string.LoginButton);
        ButtonElement cancelButton = (ButtonElement) UIElementFactory.createElementFromResource(IElement.UIType.BUTTON, R.string.CancelButton);

        if (header != null && firstName != null && lastName != null && email != null && confirmEmail != null) {
            header.setHeader(context.getResources().getString(R.string.DemoHeader));
            // Each field's label is set from its own id.
            firstName.setLabel(firstName.getId());
            lastName.setLabel(lastName.getId());
            email.setLabel(email.getId());
            // Prefills the email field with the model's text so the user only has to confirm it.
            email.setEmail(formInfo.getText());
            confirmEmail.setLabel(confirmEmail.getId());
            loginButton.setLabel(context.getResources().getString(R.string.Register));
            cancelButton.setLabel(context.getResources().getString(R.string.Cancel));

            elements.add(firstName);
            elements.add(lastName);
            elements.add(email);
            elements.add(confirmEmail);
            // These four entries are the ones isFormValid and submitForm look up; the header and
            // buttons are not stored.
            dialogElements.put(IElement.UIType.FIRST_NAME, firstName);
            dialogElements.put(IElement.UIType.LAST_NAME, lastName);
            dialogElements.put(IElement.UIType.EMAIL_ADDR, email);
            dialogElements.put(IElement.UIType.CONFIRM_EMAIL_ADDR, confirmEmail);


            LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams layoutprops = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(layoutprops);

            HeaderElement.addHeader(layout, header);
            EditTextElement.addEditTexts(layout, elements);

            List<ButtonElement> buttons = new ArrayList<>();
            buttons.add(loginButton);
            buttons.add(cancelButton);
            ButtonElement.apply(dialog, buttons);

            // The layout travels as the message object; handleMessage rejects a null one.
            sendLayoutMessage(layout, MessageTypes.SHOW_DIALOG);
        } else {
            sendErrorMessage(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
        }
    }

    /**
     * Only USER_OK from the terms step leads to building the form; any other type is reported to
     * the parent unchanged as an error response.
     */
    private void onFormResult(DetailedPromptResponse response) {
        if (response.getResponseType() != PromptParams.PromptResponseType.USER_OK) {
            sendErrorMessage(response.getResponseType());
        } else {
            dispatchType(MessageTypes.LOAD_DIALOG);
        }
    }

    private void sendErrorMessage(final PromptParams.PromptResponseType state) {
        final Message msg = Message.obtain(this, MessageTypes.ERROR_RESPONSE.ordinal());
        msg.obj = state;
        // dispatchMessage calls handleMessage directly on this thread instead of queuing the
        // message.
        dispatchMessage(msg);
    }

    private void dispatchType(final MessageTypes type) {
        dispatchMessage(Message.obtain(this, type.ordinal()));
    }

    private void sendCheckMessage(final PromptParams.PromptResponseType state) {
        final Message msg = Message.obtain(this, MessageTypes.CHECK_RESPONSE.ordinal());
        msg.obj = state;
        dispatchMessage(msg);
    }

    private void sendLayoutMessage(final LinearLayout view, final MessageTypes type) {
        final Message msg = Message.obtain(this, type.ordinal());
        msg.obj = view;
        dispatchMessage(msg);
    }

    private void showLayout(LinearLayout view) {
        dialog.setView(view);
        // Unlike the other dialogs, this one passes true to show.
        dialog.show(new DemoDialogListener(new WeakReference<>(dialog)), true);
    }

    /**
     * Expects buildForm to have stored the field; a type missing from the map yields null, and the
     * getValue call then throws.
     */
    private String getElementText(IElement.UIType type) {
        return dialogElements.get(type).getValue();
    }

    private void reportResponse(final PromptParams.PromptResponseType state) {
        // Cancel and error replies carry only the response type; the other constructor arguments
        // are null.
        final DetailedPromptResponse response = new DetailedPromptResponse(state, null, null, null, null);
        responder.onModelChanged(response);
    }

    private void submitForm(PromptParams.PromptResponseType state) {
        final String firstName = getElementText(IElement.UIType.FIRST_NAME);
        final String lastName = getElementText(IElement.UIType.LAST_NAME);
        final String token = getElementText(IElement.UIType.EMAIL_ADDR);
        // Carries the first name, last name and email field value after the response type and a
        // null argument, in that order.
        final DetailedPromptResponse response = new DetailedPromptResponse(state, null, firstName, lastName, token);
        responder.onModelChanged(response);
    }
}
