/*
 * Returns a new AsyncJob-backed builder on every get call, typed per caller.
 */
package com.pelvaro.client.Receiver.util.autoconfig.async;

public class AsyncJobOperationProvider implements AsynchronousOperationProvider {
  @Override
  public <T> AsynchronousOperation<T> get() {
    return new AsyncJob.AsyncJobBuilder<>();
  }
}
