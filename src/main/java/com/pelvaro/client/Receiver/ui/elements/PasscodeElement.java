/*
 * Required text field for a passcode, whose input is masked once it is bound to an EditText.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class PasscodeElement extends EditTextElement {

    public PasscodeElement(String elementId) {
        super(elementId, true, R.string.DefaultPasscodeHint, R.string.DefaultPasscodeError);
    }

    /**
     * Input type and transformation are set after super.bindEditText so they act on the EditText
     * the base class now holds; the password transformation shows typed characters as dots.
     */
    @Override
    public void bindEditText(EditText editText) {
        super.bindEditText(editText);
        getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        );
        getEditText().setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    public String toString() {
        return super.describe("UiPasscode");
    }
}
