/*
 * Last-name text field: a required EditTextElement with last-name hint and error strings, plus a
 * set of punctuation characters passed to the base constructor.
 */
package com.pelvaro.client.Receiver.ui.elements;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.util.AddressUtil;

public class LastNameElement extends EditTextElement {

    public LastNameElement(String elementId) {
        super(elementId, true, R.string.DefaultLastNameHint, R.string.DefaultLastNameError, "!@#$%^&*(){}[]:;'><\"?/~`| ");
    }

    /**
     * Valid when AddressUtil reports no illegal characters in the element's current value, read
     * through getValue().
     */
    @Override
    protected boolean isValid(String value) {
        return !AddressUtil.containsIllegalCharacters(getValue());
    }

    @Override
    public String toString() {
        return super.describe("UiLastName");
    }
}
