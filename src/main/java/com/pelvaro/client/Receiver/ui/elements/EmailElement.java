/*
 * Required email field that checks the address format and can be pre-filled with a known address.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.widget.EditText;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.util.AddressUtil;

public class EmailElement extends EditTextElement
{
    private String email = null;

    public EmailElement(String id)
    {
        super(id, true, R.string.DefaultEmailHint, R.string.DefaultEmailError);
    }

    @Override
    protected boolean isValid(String email)
    {
        return AddressUtil.isValidEmail(getValue());
    }

    @Override
    public void bindEditText(EditText et)
    {
        super.bindEditText(et);
        // Pre-fills the field after the base binding has set its hint. An empty or null email
        // leaves it blank.
        if ((this.email != null) && (!this.email.isEmpty())) {
            getEditText().setText(this.email);
        }
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    @Override
    public String toString()
    {
        return describe("UiEmailAddress");
    }
}
