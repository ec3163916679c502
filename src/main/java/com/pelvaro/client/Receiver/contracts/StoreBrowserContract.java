package com.pelvaro.client.Receiver.contracts;

/**
 * Types shared by the StoreBrowser screens, presenters and use cases.
 */
public interface StoreBrowserContract {
    /**
     * SF_ and PNA_ constants are paired variants of the same action for each store kind.
     */
    enum UseCases
        {
            SF_UPDATE_SUBSCRIPTION,
            PNA_UPDATE_SUBSCRIPTION,
            SEARCH,
            SF_DOWNLOAD_ICA,
            SF_DOWNLOAD_IMAGE,
            SF_AUTHENTICATE_WEB,
            SF_DOWNLOAD_WEB_CONFIG,
            PNA_DOWNLOAD_ICA,
            PNA_DOWNLOAD_IMAGE,
            LOGOFF_ALL,
            REFRESH,
            SF_DOWNLOAD_ACTIVE_SESSION_LIST,
            SF_GET_SAAS_APP_URL
        }
}
