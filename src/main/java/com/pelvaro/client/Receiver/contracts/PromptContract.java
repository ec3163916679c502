package com.pelvaro.client.Receiver.contracts;

/**
 * Types shared by the Prompt screens, presenters and use cases.
 */
public interface PromptContract {
    /**
     * Kinds of prompts the UI can be asked to show.
     */
    enum RequestType
        {
            /**
             * Type of a request to login into store
             */
            LOGIN,
            /**
             * Type of a request to inform user about SSL certificate problem
             */
            CERT_WARNING,
            /**
             * Type of request to inform user about SSL error
             */
            CERT_SSL_ERROR,
            /**
             * Type of request to inform user about unresolved SSL error
             */
            CERT_SSL_ERROR_STRICT,
            /**
             * Type of a request to present a user selection
             */
            USER_SELECTOR,
            /**
             * Type of a request for demo registration
             */
            DEMO_REGISTRATION,
            /**
            * Type of request to get password for certificate
            */
            CERT_PASSWORD,
            /**
             * Type of request to receive certificate selections
             */
            CERT_LIST,
            /**
             * Type of request to perform NTLM authentication
             */
            NTLM_LOGIN,
            /**
             * These two have no description of their own.
             */
            LOCK_DIALOG,
            UNLOCK_DIALOG
        }
}
