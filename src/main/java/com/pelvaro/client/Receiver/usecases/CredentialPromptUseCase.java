/*
 * Prompts the user for domain credentials by building a login form, showing it through
 * DialogActivity and turning the reply into an AuthResponse for the use case callback.
 * executeUseCase accepts only DOMAIN requests. For those it builds the form elements with
 * createElements, copies them into an ElementList, takes the awaitDialogResult reply and maps its
 * response type to a single notification. The dialog returns field values keyed by the same
 * localized label strings that createElements sets, and extractCredentials reads them back by
 * those labels, so the two must stay in step. Each branch of executeUseCase ends in one onSuccess
 * or onError call, and errors carry the request address.
 */
package com.pelvaro.client.Receiver.usecases;

import android.content.Context;
import android.content.res.Resources;

import app.credential.Credential;
import app.storeflow.AuthResponse;
import app.storeflow.AuthenticationRequest;
import app.storeflow.ElementList;
import app.storeflow.MaskedPromptResponse;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.injection.UIElementFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;
import com.pelvaro.client.Receiver.ui.elements.ButtonElement;
import com.pelvaro.client.Receiver.ui.elements.EditTextElement;
import com.pelvaro.client.Receiver.ui.elements.IElement;
import com.pelvaro.client.Receiver.ui.elements.TextViewElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CredentialPromptUseCase extends UseCase<AuthenticationRequest, AuthResponse> {
    /**
     * Used only to resolve string resources: field labels, the error text and the keys read from
     * the dialog's values.
     */
    private final Context context;

    /**
     * Builds the form in display order: an optional error text view, then username, password,
     * domain, login button and cancel button, so the list holds five or six entries. If the
     * factory yields null for any of the six, it reports ERROR_CFACTORY_CANNOT_GENERATE_ELEMENTS
     * and returns null.
     */
    private List<IElement> createElements() {
        final TextViewElement textViewElement = (TextViewElement)
                UIElementFactory.createElementFromResource(IElement.UIType.TEXTVIEW, R.string.TextView);
        final EditTextElement usernameElement = (EditTextElement)
                UIElementFactory.createElementFromResource(IElement.UIType.USERNAME, R.string.Username);
        final EditTextElement passwordElement = (EditTextElement)
                UIElementFactory.createElementFromResource(IElement.UIType.PASSWORD, R.string.Password);
        final EditTextElement domainElement = (EditTextElement)
                UIElementFactory.createElementFromResource(IElement.UIType.DOMAIN, R.string.Domain);
        final ButtonElement loginButtonElement = (ButtonElement)
                UIElementFactory.createElementFromResource(IElement.UIType.BUTTON, R.string.LoginButton);
        final ButtonElement cancelButtonElement = (ButtonElement)
                UIElementFactory.createElementFromResource(IElement.UIType.BUTTON, R.string.CancelButton);

        if ((textViewElement == null) ||
                (usernameElement == null) ||
                (passwordElement == null) ||
                (domainElement == null) ||
                (loginButtonElement == null) ||
                (cancelButtonElement == null)) {
            notifyError(ErrorType.ERROR_CFACTORY_CANNOT_GENERATE_ELEMENTS, getRequest().getAddress());
            return null;
        }

        // A retry count of -1 means there is no error line. Any other value is looked up directly
        // as a string resource id.
        final int retryCount = getRequest().getRetryCount();
        final String errorText =
                (retryCount == -1) ? null :
                context.getResources().getString(retryCount);

        // Apply error to text view
        if ((errorText != null) && !errorText.isEmpty()) {
            textViewElement.setError(true);
            textViewElement.setText(errorText);
        }

        // These labels are also the keys that extractCredentials reads from the dialog's value
        // map, so changing one of these string resources changes both sides together.
        usernameElement.setLabel(context.getResources().getString(R.string.Username));
        passwordElement.setLabel(context.getResources().getString(R.string.Password));
        domainElement.setLabel(context.getResources().getString(R.string.Domain));
        loginButtonElement.setLabel(context.getResources().getString(R.string.AUTHMAN_IDS_LOGON_BUTTON_LABEL));
        cancelButtonElement.setLabel(context.getResources().getString(R.string.Cancel));


        final List<IElement> elements = new ArrayList<>();

        // label is displayed only if there is an error text
        if ((errorText != null) && !errorText.isEmpty()) {
            elements.add(textViewElement);
        }

        elements.add(usernameElement);
        elements.add(passwordElement);
        elements.add(domainElement);
        elements.add(loginButtonElement);
        elements.add(cancelButtonElement);

        return elements;
    }

    /**
     * Returns null when any of the three labels is missing from the map. Empty strings still pass
     * and produce a Credential. For example, a map with username and password but no domain entry
     * gives null, which executeUseCase reports as ERROR_CFACTORY_CREDENTIAL_NULL.
     */
    private Credential extractCredentials(Map<String, String> values) {
        final Resources resources = context.getResources();

        final String usernameLabel = resources.getString(R.string.Username);
        final String passwordLabel = resources.getString(R.string.Password);
        final String domainLabel = resources.getString(R.string.Domain);

        final String username = values.get(usernameLabel);
        final String password = values.get(passwordLabel);
        final String domain = values.get(domainLabel);

        if ((username == null) || (password == null) || (domain == null)) {
            return null;
        }

        return new Credential(username, password, domain);
    }

    /**
     * Errors go to onError, with the request address passed as the AuthResponse's user input.
     */
    private void notifyError(ErrorType error, String userInput) {
        final AuthResponse response = new AuthResponse(error, userInput);

        this.getUseCaseCallback().onError(response);
    }

    /**
     * Timeouts, cancellations and found credentials all arrive through onSuccess. Callers tell
     * them apart by the ResponseType, and the credential is null for the first two.
     */
    private void notifyResponse(ResponseType response, Credential credential) {
        final AuthResponse payload = new AuthResponse(response, this.getRequest().getAddress(), credential);

        this.getUseCaseCallback().onSuccess(payload);
    }

    private void notifyTimeout() {
        notifyResponse(ResponseType.TIMEOUT_OCCURRED, null);
    }

    private void notifyCancelled() {
        notifyResponse(ResponseType.USER_CANCELLED, null);
    }

    private void notifyCredentialsFound(Credential credential) {
        notifyResponse(ResponseType.CREDENTIALS_FOUND, credential);
    }

    public CredentialPromptUseCase(Context context) {
        this.context = context;
    }

    @Override
    protected void executeUseCase() {
        // Any auth type other than DOMAIN is rejected with ERROR_CFACTORY_INVALID_REQUEST, and no
        // dialog is shown.
        switch (getRequest().getAuthType()) {
            case DOMAIN:
                final List<IElement> elements = createElements();

                if ((elements == null) || elements.isEmpty()) {
                    // A null list means createElements has already reported the error.
                    if (elements != null) {
                        notifyError(ErrorType.ERROR_CFACTORY_UNSUPPORTED_UITYPES_SEQUENCE, getRequest().getAddress());
                    }
                } else {
                    final ElementList elementList = new ElementList();

                    for (IElement element : elements) {
                        elementList.addElement(element);
                    }

                    // The dialog result is cast to MaskedPromptResponse; on USER_OK its values map
                    // is what extractCredentials reads.
                    final MaskedPromptResponse response =
                            (MaskedPromptResponse) DialogActivity.awaitDialogResult(PromptContract.RequestType.LOGIN, elementList);

                    switch (response.getResponseType()) {
                        case USER_OK:
                            final Map<String, String> values = response.getValues();

                            final Credential credential = extractCredentials(values);

                            if (credential == null) {
                                notifyError(ErrorType.ERROR_CFACTORY_CREDENTIAL_NULL, getRequest().getAddress());
                            } else {
                                notifyCredentialsFound(credential);
                            }

                            break;
                        case USER_CANCEL:
                            notifyCancelled();

                            break;
                        case TIMEOUT_OCCURRED:
                            notifyTimeout();

                            break;
                        // Any other dialog response type is reported as an application error.
                        default:
                            notifyError(ErrorType.ERROR_CFACTORY_APPLICATION_ERROR, getRequest().getAddress());
                            break;
                    }
                }

                break;
            default:
                notifyError(ErrorType.ERROR_CFACTORY_INVALID_REQUEST, getRequest().getAddress());
                break;
        }
    }
}
