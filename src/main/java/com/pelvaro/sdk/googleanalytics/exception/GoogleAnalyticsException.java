package com.pelvaro.sdk.googleanalytics.exception;

/**
 * {@link GoogleAnalyticsException} indicates a general problem with creating or using Google Analytics
 * service.
 *
 */
public class GoogleAnalyticsException extends Exception {

    public GoogleAnalyticsException(String detailMessage) {
        // Carries only a message; the cause of an underlying failure is not chained onto this
        // exception.
        super(detailMessage);
    }
}
