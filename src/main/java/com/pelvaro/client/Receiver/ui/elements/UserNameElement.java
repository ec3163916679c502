/*
 * Required user-name text field that keeps EditTextElement's default behaviour and adds only its
 * hint, error text and description label.
 */
package com.pelvaro.client.Receiver.ui.elements;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class UserNameElement extends EditTextElement {

    public UserNameElement(String elementId) {
        super(elementId, true, R.string.DefaultUserNameHint, R.string.DefaultUserNameError);
    }

    @Override
    public String toString() {
        return super.describe("UiUserName");
    }

}
