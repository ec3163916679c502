/*
 * Required PIN text field that changes the bound EditText's input type after the base binding.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.text.InputType;
import android.widget.EditText;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class PinElement extends EditTextElement {

    public PinElement(String elementId) {
        super(elementId, true, R.string.DefaultPinHint, R.string.DefaultPinError);
    }

    @Override
    public void bindEditText(EditText editText) {
        super.bindEditText(editText);
        getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
        );
    }

    @Override
    public String toString() {
        return super.describe("UiPin");
    }
}
