/*
 * Factory that creates a new asynchronous operation on each call, with the result type chosen per
 * call.
 */
package com.pelvaro.client.Receiver.util.autoconfig.async;

public interface AsynchronousOperationProvider {
  <T> AsynchronousOperation<T> get();
}
