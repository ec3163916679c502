/*
 * Defines the contract for an authentication UI. A caller builds a DialogRequest from form
 * requirements and a URL, blocks in showDialog, and reads back a DialogResult whose response type
 * says whether credentials were submitted or why not. dispose releases the UI afterwards.
 */
package com.pelvaro.auth.ui;

import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

/**
 * Interface for any authentication UI.
 */
public interface AuthDialogManager {
    /**
     * Immutable outcome of showDialog: only forCredential fills the credential, only forError
     * fills the exception, and forResponse leaves both null.
     */
    class DialogResult {
        private final CredentialMap credential;
        private final AuthDialogManager.DialogResponseType responseType;
        private final Exception exception;

        /**
         * Private, so results come only from the three factories, and no result ever holds both a
         * credential and an exception.
         */
        private DialogResult(AuthDialogManager.DialogResponseType responseType, CredentialMap credential, Exception exception) {
            this.responseType = responseType;
            this.credential = credential;
            this.exception = exception;
        }

        public static AuthDialogManager.DialogResult forResponse(AuthDialogManager.DialogResponseType responseType) {
            return new AuthDialogManager.DialogResult(responseType, null, null);
        }

        public static AuthDialogManager.DialogResult forError(AuthDialogManager.DialogResponseType responseType, Exception exception) {
            return new AuthDialogManager.DialogResult(responseType, null, exception);
        }

        public static AuthDialogManager.DialogResult forCredential(CredentialMap map) {
            // A credential always comes with USER_SUBMIT.
            return new AuthDialogManager.DialogResult(AuthDialogManager.DialogResponseType.USER_SUBMIT, map, null);
        }

        public CredentialMap getCredential() {
            return credential;
        }

        public Exception getException() {
            return exception;
        }

        public AuthDialogManager.DialogResponseType getResponseType() {
            return responseType;
        }

    }

    /**
     * USER_SUBMIT and USER_CANCEL record the user's choice; the other values name ways that
     * showing the dialog failed.
     */
    enum DialogResponseType {
        USER_SUBMIT,
        USER_CANCEL,
        TIMEOUT_OCCURRED,
        COULD_NOT_CREATE_ACTIVITY,
        DIALOG_CALLBACK_EXCEPTION,
        DIALOG_CREATION_FAILED,
        APPLICATION_ERROR_OCCURRED,
    }

    /**
     * Contains the information required to create a dialog
     */
    class DialogRequest {
        /**
         * The same array is returned by getRequirements, so changes made through it are seen by
         * this request.
         */
        private final GenericFormsRequirement[] requirements;
        private final String url;

        public DialogRequest(GenericFormsRequirement[] requirements, String url) {
            this.requirements = requirements;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public GenericFormsRequirement[] getRequirements() {
            return requirements;
        }
    }

    /**
     * Call to render the dialog on the screen
     */
    DialogResult showDialog(DialogRequest request);

    /**
     * Call this when the dialog is no longer needed.
     */
    void dispose();


}
