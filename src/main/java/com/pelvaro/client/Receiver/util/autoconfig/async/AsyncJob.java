/*
 * Runs a Callable on AsyncTask's shared thread pool and hands its result to an optional listener
 * once the task finishes. Callers use AsyncJobBuilder: withJob stores the work, wrapping a
 * Runnable so that it returns null, withResultListener adapts the public listener to the inner
 * OnResultListener, and begin creates a fresh AsyncJob for each start.
 */
package com.pelvaro.client.Receiver.util.autoconfig.async;

import android.os.AsyncTask;

import com.pelvaro.client.Receiver.util.autoconfig.OnAsynchronousOperationResultListener;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.concurrent.Callable;

class AsyncJob<T> extends AsyncTask<Callable<T>, Void, T> {

  private static final String TAG = "AsyncJob";
  private OnResultListener<T> mOnResultListener;

  AsyncJob(final OnResultListener<T> onResultListener) {
    mOnResultListener = onResultListener;
  }

  AsyncJob() {
  }

  /**
   * Uses AsyncTask's static execute(Runnable), which posts the runnable to the default serial
   * executor, so doInBackground and the listener are not involved.
   */
  void begin(final Runnable undecorated) {
    execute(undecorated);
  }

  AsyncTask<Callable<T>, Void, T> begin(final Callable<T> undecorated) {
    return executeOnExecutor(THREAD_POOL_EXECUTOR, undecorated);
  }

  @SafeVarargs
  @Override
  protected final T doInBackground(Callable<T>... params) {
    T result = null;
    try {
      result = params[0].call();
    } catch (Exception e) {
      AppLog.error(TAG, "doInBackground: " + e.getLocalizedMessage());
    }
    return result;
  }

  @Override
  protected void onPostExecute(T result) {
    if (mOnResultListener != null) {
      mOnResultListener.onResult(result);
    }
  }

  interface OnResultListener<T> {
    void onResult(T result);
  }

  public static final class AsyncJobBuilder<T> implements AsynchronousOperation<T> {
    private OnResultListener<T> mOnResultListener;
    private Callable<T> callable;

    @Override
    public AsynchronousOperation<T> withJob(final Callable<T> job) {
      callable = job;
      return this;
    }

    @Override
    public AsynchronousOperation<T> withJob(final Runnable runnable) {
      callable = () -> {
        runnable.run();
        return null;
      };
      return this;
    }

    @Override
    public AsynchronousOperation<T> withResultListener(final OnAsynchronousOperationResultListener<T> resultListener) {
      mOnResultListener = resultListener::onResult;
      return this;
    }

    @Override
    public void begin() {
      // Builds a new task on every call because an AsyncTask instance can be executed only once.
      new AsyncJob<>(mOnResultListener).begin(callable);
    }
  }
}
