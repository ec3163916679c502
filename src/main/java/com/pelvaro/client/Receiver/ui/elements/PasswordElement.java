/*
 * A password input element built on the edit-text element, with the default password hint and
 * error strings. Binding turns the field into a masked text-password input. Validation accepts
 * every value.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class PasswordElement extends EditTextElement {

    public PasswordElement(String elementId) {
        super(elementId, false, R.string.DefaultPasswordHint, R.string.DefaultPasswordError);
    }

    @Override
    public void bindEditText(EditText editText) {
        // The variation flag is set with the text class; the transformation method still hides
        // the characters.
        super.bindEditText(editText);
        // Set after super.bindEditText, so these settings replace any input type or transformation
        // the base binding applied.
        getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        );
        getEditText().setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    public String toString() {
        return super.describe("UiPassword");
    }

    @Override
    protected boolean validate() {
        // Returns true for any content, including empty text, so this element never reports its
        // error string through validation.
        return true;
    }
}
