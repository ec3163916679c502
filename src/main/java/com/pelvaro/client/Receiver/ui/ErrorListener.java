package com.pelvaro.client.Receiver.ui;

import com.pelvaro.client.Receiver.config.ErrorType;

/**
 * Listener to receive errors
 */
public interface ErrorListener<T>
{
    /**
     * Receives an error type; the type parameter is not used by this method.
     */
    void onError(ErrorType e);
}
