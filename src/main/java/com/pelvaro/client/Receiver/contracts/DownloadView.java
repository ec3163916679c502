/*
 * Declares the callbacks for a download display, with its ErrorListener typed on
 * AuthResultListener. It shows progress, an ErrorType, a retry option and an install prompt, and
 * it can hide the download.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface DownloadView extends ErrorListener<AuthResultListener> {
    /**
     * Progress arrives as two strings, a Resource.ResourceType and a long value.
     */
    void showDownloadProgress(String first, String second, Resource.ResourceType resourceType, long value);

    void showError(ErrorType errorType);

    void showRetry();

    void showInstallPrompt();

    void hideDownload();
}
