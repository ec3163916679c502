/*
 * Builds the form elements of a credential or sign-up screen from a UI type and a label, given
 * either as text or as an Android string resource. createElementFromResource resolves the label
 * through the application context and then defers to createElement, which picks the element class
 * by type.
 */
package com.pelvaro.client.Receiver.injection;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.ui.elements.IElement;
import com.pelvaro.client.Receiver.ui.elements.ButtonElement;
import com.pelvaro.client.Receiver.ui.elements.ConfirmEmailElement;
import com.pelvaro.client.Receiver.ui.elements.DomainElement;
import com.pelvaro.client.Receiver.ui.elements.EmailElement;
import com.pelvaro.client.Receiver.ui.elements.FirstNameElement;
import com.pelvaro.client.Receiver.ui.elements.HeaderElement;
import com.pelvaro.client.Receiver.ui.elements.UserNameElement;
import com.pelvaro.client.Receiver.ui.elements.PasswordElement;
import com.pelvaro.client.Receiver.ui.elements.PasscodeElement;
import com.pelvaro.client.Receiver.ui.elements.PinElement;
import com.pelvaro.client.Receiver.ui.elements.SpinnerElement;
import com.pelvaro.client.Receiver.ui.elements.TextViewElement;
import com.pelvaro.client.Receiver.ui.elements.LastNameElement;
import com.pelvaro.client.Receiver.util.AppLog;

public class UIElementFactory {

    /**
     * getString throws Resources.NotFoundException when resourceId is not a string resource, so
     * the lookup can fail before any element is built.
     */
    public static IElement createElementFromResource(IElement.UIType type, int resourceId) {
        Context context = CitrixApplication.getApplication().getContext();
        String label = context.getResources().getString(resourceId);
        return createElement(type, label);
    }

    public static IElement createElement(IElement.UIType type, String label) {
        // A null type throws NullPointerException at the switch; a type without a case falls
        // through to the log line and returns null.
        switch (type) {
            case HEADER:
                return new HeaderElement(label);
            case USERNAME:
                return new UserNameElement(label);
            case PASSWORD:
                return new PasswordElement(label);
            case PASSCODE:
                return new PasscodeElement(label);
            case EMAIL_ADDR:
                return new EmailElement(label);
            case CONFIRM_EMAIL_ADDR:
                return new ConfirmEmailElement(label);
            case DOMAIN:
                return new DomainElement(label);
            case BUTTON:
                // BUTTON is the only element given a context, and it gets the application context.
                return new ButtonElement(label, CitrixApplication.getApplication().getApplicationContext());
            case TEXTVIEW:
                return new TextViewElement(label);
            case PIN:
                return new PinElement(label);
            case SPINNER:
                return new SpinnerElement(label);
            case FIRST_NAME:
                return new FirstNameElement(label);
            case LAST_NAME:
                return new LastNameElement(label);
        }

        // Callers must check for null, since no exception marks an unhandled type.
        AppLog.info("UIElementFactory", "no UIElement for type:" + type);

        return null;
    }
}
