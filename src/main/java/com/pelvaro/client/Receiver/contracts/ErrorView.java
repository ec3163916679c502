/*
 * A screen contract for showing and dismissing typed errors, including download failures with a
 * title, message, format and size.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface ErrorView extends ErrorListener<CredentialsCallback>
{
    void showError(ErrorType type);
    void dismissError();

    void showDownloadError(String title, String message, String format, long size);
}
