/*
 * Shows an edit field's hint only while the field has focus. Gaining focus posts a HintRunnable
 * that sets the hint 200 ms later, and losing focus clears the hint at once.
 */
package com.pelvaro.auth.ui;

import android.view.View;
import android.widget.EditText;

class FocusHintListener implements View.OnFocusChangeListener {
    final DialogBuilderImpl builder;
    final EditText editText;
    final String hint;

    FocusHintListener(DialogBuilderImpl builder, EditText editText, String hint) {
        this.builder = builder;
        this.editText = editText;
        this.hint = hint;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Uses the handler of the builder's contentLayout, so that layout must be attached to
            // a window when focus arrives.
            this.builder.contentLayout.getHandler().postDelayed(new HintRunnable(this), 200L);
        } else {
            this.editText.setHint("");
        }

    }
}
