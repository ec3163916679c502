/*
 * Required text field for a domain, with its own default hint and error text and no extra
 * validation.
 */
package com.pelvaro.client.Receiver.ui.elements;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class DomainElement
        extends EditTextElement
{
    public DomainElement(String id)
    {
        super(id, true, R.string.DefaultDomainHint, R.string.DefaultDomaintError);
    }

    @Override
    public String toString()
    {
        return describe("UiDomain");
    }
}
