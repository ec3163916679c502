/*
 * Adapts BaseInputConnection to one target view and leaves building the real connection to
 * subclasses through createConnection. configureEditorInfo fills in what the input method sees and
 * returns the same object, so calls can be chained. Key events go to the handleKeyEvent hook first
 * and reach the platform default only when the hook declines them. The show, hide, attach and
 * detach hooks and the preview and composition getters are empty defaults for subclasses to
 * override.
 */
package com.pelvaro.hdx.client.gui;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.content.Context;

import com.pelvaro.hdx.client.LogHelper;

public abstract class BaseImeConnection extends BaseInputConnection {
    private final boolean noSuggestions;
    /**
     * restartInput needs both this view and its context.
     */
    private final View targetView;

    public BaseImeConnection(View targetView, boolean fullEditor,
            boolean noSuggestions) {
        super(targetView, fullEditor);
        this.targetView = targetView;
        this.noSuggestions = noSuggestions;
    }

    public BaseImeConnection configureEditorInfo(EditorInfo editorInfo) {
        if (noSuggestions) {
            editorInfo.inputType = InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                    InputType.TYPE_CLASS_TEXT;
        } else {
            editorInfo.inputType = InputType.TYPE_NULL;
        }

        // These options are set whatever noSuggestions is: no enter action, no extracted editing
        // UI, and every bit of the action field through IME_MASK_ACTION.
        editorInfo.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION |
                EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_MASK_ACTION;
        return this;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // handleKeyEvent answers false, so every event reaches BaseInputConnection.sendKeyEvent.
        if (!handleKeyEvent(event)) {
            return super.sendKeyEvent(event);
        }
        return true;
    }

    /**
     * Handle any special-cased key events needed.
     */
    private boolean handleKeyEvent(KeyEvent event) {
        // Do nothing for now.
        return false;
    }

    static InputConnection wrapConnection(
            final InputConnection toWrap,
            LogHelper.Logger logger) {
        return toWrap;
    }

    /** Makes the input method start over on the target view, dropping what it was composing. */
    public void restartInput() {
        InputMethodManager imm = (InputMethodManager) targetView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, and then nothing is restarted.
        if (imm != null) {
            imm.restartInput(targetView);
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public String getPreviewText() {
        return "";
    }

    public String getCompositionText() {
        return "";
    }

    public abstract InputConnection createConnection();

    public void onAttach() {
    }

    public void onDetach() {
    }
}
