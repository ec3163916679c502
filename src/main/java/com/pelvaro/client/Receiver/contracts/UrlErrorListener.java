/*
 * Declares three callbacks: a loading-flag change, a deep-link Uri, and an ErrorType.
 */
package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;

import com.pelvaro.client.Receiver.config.ErrorType;

public interface UrlErrorListener {
    void onLoadingChanged(boolean loading);

    void onDeepLink(Uri uri);

    void onError(ErrorType errorType);
}
