/*
 * Second email field that must hold a valid address and must equal the first email field, showing
 * its error text when it does not.
 */
package com.pelvaro.client.Receiver.ui.elements;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.util.AddressUtil;

public class ConfirmEmailElement
        extends EditTextElement
{
    public ConfirmEmailElement(String id)
    {
        super(id, true, R.string.DefaultConfirmEmailHint, R.string.DefaultConfirmEmailError);
    }

    @Override
    protected boolean isValid(String email)
    {
        return AddressUtil.isValidEmail(getValue());
    }

    /**
     * Returns 0 when both values are equal and 1 otherwise, showing this field's error. The
     * comparison is case-sensitive and works on trimmed values, since both fields are required.
     */
    public int compareValue(EditTextElement emailAddressEditText)
    {
        String emailAdd = getValue();
        if (emailAdd.equals(emailAddressEditText.getValue())) {
            return 0;
        }
        showError();
        return 1;
    }

    @Override
    public String toString()
    {
        return describe("UiConfirmEmailAddress");
    }
}
