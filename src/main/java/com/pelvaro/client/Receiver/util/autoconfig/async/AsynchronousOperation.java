/*
 * Fluent contract for one background job: set the work as a Runnable or a Callable, optionally add
 * a result listener, then call begin to start it.
 */
package com.pelvaro.client.Receiver.util.autoconfig.async;

import com.pelvaro.client.Receiver.util.autoconfig.OnAsynchronousOperationResultListener;

import java.util.concurrent.Callable;

public interface AsynchronousOperation<T> {

  AsynchronousOperation<T> withJob(Runnable runnable);
  AsynchronousOperation<T> withJob(Callable<T> asyncJob);
  AsynchronousOperation<T> withResultListener(OnAsynchronousOperationResultListener<T> resultListener);
  void begin();
}
