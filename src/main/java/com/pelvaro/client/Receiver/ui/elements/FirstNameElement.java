/*
 * Required first-name field that rejects any value containing special characters.
 */
package com.pelvaro.client.Receiver.ui.elements;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.util.AddressUtil;

public class FirstNameElement
        extends EditTextElement
{
    public FirstNameElement(String id)
    {
        // The last argument lists the rejected characters and is passed as the format argument of
        // the error text.
        super(id, true, R.string.DefaultFirstNameHint, R.string.DefaultFirstNameError, "!@#$%^&*(){}[]:;'><\"?/~`| ");
    }

    @Override
    protected boolean isValid(String firstname)
    {
        return !AddressUtil.containsSpecialCharacters(getValue());
    }

    @Override
    public String toString()
    {
        return describe("UiFirstName");
    }
}
