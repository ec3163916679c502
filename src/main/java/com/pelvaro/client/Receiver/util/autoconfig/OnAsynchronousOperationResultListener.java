/*
 * Single-method callback that receives the result of an asynchronous operation.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

public interface OnAsynchronousOperationResultListener<T> {
    void onResult(T result);
}
