/*
 * Drives a prompt dialog built from an element model on the main thread and reports the user's
 * answer through a listener. The constructor dispatches LOAD_DIALOG, and handling it posts
 * loadDialog; buildLayout then filters the model into headers, text views, edit texts, spinners
 * and buttons, fills a vertical LinearLayout and dispatches SHOW_DIALOG, which posts showing the
 * dialog with a click listener. Clicks write the pressed button and entered values into the shared
 * answers map and dispatch CHECK_RESPONSE, which derives OK, cancel or error and hands a copy of
 * the answers to the listener. dispatchMessage runs handleMessage at once on the calling thread,
 * so only the load and show steps wait for the looper. release drops pending posts, dismisses the
 * dialog and clears answers.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.ui.elements.ButtonElement;
import com.pelvaro.client.Receiver.ui.elements.EditTextElement;
import com.pelvaro.client.Receiver.ui.elements.HeaderElement;
import com.pelvaro.client.Receiver.ui.elements.IElement;
import com.pelvaro.client.Receiver.ui.elements.SpinnerElement;
import com.pelvaro.client.Receiver.ui.elements.TextViewElement;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ElementList;
import app.storeflow.MaskedPromptResponse;
import app.storeflow.ViewContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LoginHandler extends Handler {
    private final ModelListener callback;
    private final ElementList model;
    private final Context context;
    private final BaseDialog dialog;
    /**
     * Answers keyed by element id, written by the click listener and read by allAnswered and
     * sendResult; sendResult hands over a copy and release clears it.
     */
    private Map<String, String> answers = new HashMap<>();

    /**
     * Creates a new instance of the Login Handler. The given handler
     * will either send responses or control messages
     *
     * @param view the view context holding the elements and the callback for the user response
     */
    LoginHandler(ViewContext<ElementList> view) {
        // Binding to the main looper makes the posted loadDialog and showDialog run on the UI
        // thread, where views must be created.
        super(view.getContext().getMainLooper());
        context = view.getContext();
        dialog = new BaseDialog(context, view.getInflater());
        callback = view.getParent();
        model = view.getModel();

        // dispatchMessage calls handleMessage at once, so the constructor only posts loadDialog
        // and the layout is built on a later turn of the main looper.
        dispatchType(MessageTypes.LOAD_DIALOG);
    }

    /**
     * True when every edit text, every spinner and the pressed button, if any, that has a
     * non-empty id has an entry in answers; elements with a null or empty id are not required, and
     * with no such elements the result is true.
     */
    private boolean allAnswered() {
        for (IElement element : collectDialogElements(model.getElements())) {
            String id = element.getId();
            if (id != null && !id.isEmpty()) {
                if (!answers.containsKey(id)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the pressed button is included, so unpressed buttons never make allAnswered fail.
     */
    private List<IElement> collectDialogElements(List<IElement> list) {
        List<IElement> elements = new ArrayList<>();
        elements.addAll(filterByClass(list, EditTextElement.class));
        elements.addAll(filterByClass(list, SpinnerElement.class));
        ButtonElement pressed = ButtonElement.findPressedButton(filterByClass(list, ButtonElement.class));
        if (pressed != null) {
            elements.add(pressed);
        }
        return elements;
    }

    private class DialogClickListener extends BaseDialog.WeakButtonListener {
        DialogClickListener(WeakReference<BaseDialog> weakReference) {
            super(weakReference);
        }

        /**
         * ORs the edit text and spinner validation results; the positive click goes on only when
         * the combined value is zero, which needs both results to be zero.
         */
        private boolean hasNoSelection() {
            List editTextElements = filterByClass(model.getElements(), EditTextElement.class);
            int value = EditTextElement.validateAll(editTextElements);

            List spinnerElements = filterByClass(model.getElements(), SpinnerElement.class);
            value |= SpinnerElement.validateSpinners(spinnerElements);

            return (value == 0);
        }

        private void notifyUserResponded() {
            dispatchUserResponded();
        }

        /**
         * Copies edit text and spinner values into answers before notifying, so CHECK_RESPONSE
         * sees them; the negative click skips this and delivers only the button entry.
         */
        private void applyAnswers() {
            List editTextElements = filterByClass(model.getElements(), EditTextElement.class);
            EditTextElement.collectValues(editTextElements, answers);
            List spinnerElements = filterByClass(model.getElements(), SpinnerElement.class);
            SpinnerElement.collectValues(spinnerElements, answers);
            notifyUserResponded();
        }

        /**
         * Marks the button matching which as pressed and writes the button state into answers,
         * which computeResponse and allAnswered then read.
         */
        private void applySelection(int which, boolean down) {
            List<ButtonElement> elements = filterByClass(model.getElements(), ButtonElement.class);
            ButtonElement.setPressedById(elements, which, down);
            ButtonElement.updateMap(elements, answers);
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
            super.onNegativeClick(dialog, which);
            // The press is recorded before notifying so computeResponse finds the pressed button;
            // the result reaches the listener synchronously, before dismiss.
            applySelection(which, true);
            notifyUserResponded();
            dialog.dismiss();
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which) {
            // When validation fails nothing is recorded and the dialog stays open for the user to
            // correct the input.
            if (hasNoSelection()) {
                super.onPositiveClick(dialog, which);
                applySelection(which, true);
                applyAnswers();
                dialog.dismiss();
            }
        }
    }

    /**
     * Walks each element's class chain up to IElement, so an element matches when klass is its own
     * class or any superclass in between; a subclass of EditTextElement is returned when filtering
     * for EditTextElement. Input order is kept.
     */
    private <S extends IElement> List<S> filterByClass(List<IElement> list, Class<S> klass) {
        List<S> result = new ArrayList<>();
        for (IElement element : list) {
            // walk up from the element's class to IElement, collecting the element if a class matches
            for (Class parent = element.getClass(); !parent.equals(IElement.class); parent = parent.getSuperclass()) {
                if (parent.equals(klass)) {
                    result.add((S) element);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * No buttons gives USER_OK; a pressed non-positive button gives USER_CANCEL; no pressed button
     * with exactly one button also gives USER_CANCEL. Every other case, a pressed positive button
     * or two buttons with none pressed, stays USER_OK.
     */
    private PromptParams.PromptResponseType computeResponse() {
        PromptParams.PromptResponseType result = PromptParams.PromptResponseType.USER_OK;
        List<ButtonElement> elements = filterByClass(model.getElements(), ButtonElement.class);
        if (elements.isEmpty()) {
            return result;
        }
        ButtonElement pressed = ButtonElement.findPressedButton(elements);
        if (pressed != null && !pressed.isPositive()) {
            result = PromptParams.PromptResponseType.USER_CANCEL;
        } else {
            if (pressed == null && elements.size() == 1) {
                result = PromptParams.PromptResponseType.USER_CANCEL;
            }
        }

        return result;
    }

    private void loadDialog() {
        buildLayout(model.getElements());
        // After loadDialog returns this will trigger show()
    }

    /**
     * Message what codes are the constants' ordinal positions, which handleMessage maps back with
     * values()[msg.what]; reordering the constants changes the codes.
     */
    private enum MessageTypes {
        LOAD_DIALOG(1),
        SHOW_DIALOG(2),
        CHECK_RESPONSE(3),
        ERROR_RESPONSE(4);

        private int type = 0;

        MessageTypes(int type) {
            this.type = type;
        }
    }

    private void showDialog(LinearLayout view) {
        dialog.setView(view);
        dialog.show(new DialogClickListener(new WeakReference(dialog)), true);
        // When dialog returns over to a listener on what button was pressed
    }

    private void buildLayout(List<IElement> elements) {

        List<ButtonElement> buttons = filterByClass(elements, ButtonElement.class);
        List<EditTextElement> editTexts = filterByClass(elements, EditTextElement.class);
        List<TextViewElement> textViews = filterByClass(elements, TextViewElement.class);
        List<HeaderElement> headers = filterByClass(elements, HeaderElement.class);
        List<SpinnerElement> spinners = filterByClass(elements, SpinnerElement.class);

        // More than two buttons sends INVALID_REQUEST to the listener at once; building still goes
        // on afterwards.
        if (buttons.size() > 2) {
            dispatchError(PromptParams.PromptResponseType.INVALID_REQUEST);
        }

        // With no edit text and no text view, CHECK_RESPONSE is handled at once, so a result
        // reaches the listener before the dialog appears; the layout is still built and shown.
        if (editTexts.isEmpty() && textViews.isEmpty()) {
            dispatchCheckResponse(PromptParams.PromptResponseType.USER_RESPONDED);
        }

        LinearLayout container = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(params);

        // Sections go into the container in fixed order: headers, text views, edit texts, then
        // spinners; buttons are applied to the dialog itself.
        HeaderElement.addHeaders(container, headers);

        TextViewElement.addTextViews(container, textViews);

        EditTextElement.addEditTexts(container, editTexts);

        SpinnerElement.addSpinners(container, spinners);

        ButtonElement.apply(dialog, buttons);

        // Handled at once, which posts showDialog with this container.
        dispatchLayout(container, MessageTypes.SHOW_DIALOG);

    }

    /**
     * Each dispatch helper calls dispatchMessage, which runs handleMessage synchronously on the
     * caller's thread rather than queueing the message.
     */
    private void dispatchUserResponded() {
        Message message = Message.obtain(this, MessageTypes.CHECK_RESPONSE.ordinal());
        message.obj = PromptParams.PromptResponseType.USER_RESPONDED;
        dispatchMessage(message);
    }

    private void dispatchError(PromptParams.PromptResponseType what) {
        Message message = Message.obtain(this, MessageTypes.ERROR_RESPONSE.ordinal());
        message.obj = what;
        dispatchMessage(message);
    }

    private void dispatchType(MessageTypes type) {
        Message message = Message.obtain(this, type.ordinal());
        dispatchMessage(message);
    }

    private void dispatchLayout(LinearLayout view, MessageTypes type) {
        Message message = Message.obtain(this, type.ordinal());
        message.obj = view;
        dispatchMessage(message);
    }

    private void dispatchCheckResponse(PromptParams.PromptResponseType type) {
        Message message = Message.obtain(this, MessageTypes.CHECK_RESPONSE.ordinal());
        message.obj = type;
        dispatchMessage(message);
    }

    /**
     * A copy of answers is sent, so the later clear in release leaves the delivered values
     * unchanged.
     */
    private void sendResult(PromptParams.PromptResponseType response) {
        MaskedPromptResponse result = new MaskedPromptResponse(response, null);
        result.setValues(new HashMap<>(answers));
        callback.onModelChanged(result);
    }

    /**
     * Removes every pending post and message of this handler, so a queued loadDialog or showDialog
     * cannot run after release.
     */
    void release() {
        removeCallbacksAndMessages(null);
        dialog.dismiss();
        answers.clear();
    }

    @Override
    public void handleMessage(Message msg) {
        // A null message becomes an APPLICATION_ERROR_OCCURRED result for the listener.
        if (msg == null) {
            AppLog.info("LHandler", "msg is null");
            dispatchError(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
            return;
        }

        MessageTypes messageType = MessageTypes.values()[msg.what];

        AppLog.info("LHandler", "Handle Message:" + messageType);
        switch (messageType) {
            case LOAD_DIALOG:
                post(() -> loadDialog());
                break;

            case SHOW_DIALOG:
                final LinearLayout layout = (msg.obj == null ? null : (LinearLayout) msg.obj);
                // A missing layout is reported as APPLICATION_ERROR_OCCURRED instead of showing an
                // empty dialog.
                if (layout != null) {
                    post(() -> showDialog(layout));
                } else {
                    // Layout is missing
                    AppLog.info("LHandler", "Cannot Show dialog as view is empty");
                    dispatchError(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
                }
                break;

            case CHECK_RESPONSE:
                PromptParams.PromptResponseType actualResponse =
                        PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
                if (msg.obj != null) {
                    actualResponse = (PromptParams.PromptResponseType) msg.obj;
                }

                // Only USER_RESPONDED is re-evaluated: an OK with a required id missing becomes an
                // error, while a cancel is delivered even with unanswered fields. For example,
                // buildLayout's early USER_RESPONDED with two buttons, none pressed, computes
                // USER_OK; if a spinner with an id has no answer yet, an error is sent instead.
                if (actualResponse == PromptParams.PromptResponseType.USER_RESPONDED) {
                    PromptParams.PromptResponseType calculated = computeResponse();
                    if (!allAnswered() && calculated == PromptParams.PromptResponseType.USER_OK) {
                        dispatchError(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
                    } else {
                        sendResult(calculated);
                    }
                } else {
                    // Any other response is passed on as it is
                    sendResult(actualResponse);
                }
                break;

            case ERROR_RESPONSE:
                // A null payload defaults to APPLICATION_ERROR_OCCURRED; the error type is
                // delivered as the result along with whatever answers are recorded.
                PromptParams.PromptResponseType response =
                        PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
                if (msg.obj != null) {
                    response = (PromptParams.PromptResponseType) msg.obj;
                }
                sendResult(response);
                break;

            default:
                AppLog.info("LHandler", "Cannot run Message type:" + messageType);
                dispatchError(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
        }
    }
}
