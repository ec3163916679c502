/*
 * Runs a wrapped Callable on the looper thread of a given Handler and returns its value, or
 * rethrows its exception, to the calling thread. On the looper thread itself the callable runs
 * inline. Elsewhere a shared Runnable is posted, and the caller waits on a fresh one-count latch
 * for at most the timeout. The Runnable stores the result or the error in fields under its own
 * monitor, and the caller copies and clears them under that same monitor.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/*
 * Helper class for accessing the results of a callable that must run on a specific handler
 */
class HandlerCallable<T> implements Callable<T> {
    private final Handler handler;
    private final Callable<T> callable;
    private final long timeoutMillis;
    private final Runnable task;
    private CountDownLatch latch;

    private T result;
    private Exception error;

    public HandlerCallable(final Callable<T> callable, final Handler h, final long timeoutMillis) {
        this.handler = h;
        this.callable = callable;
        this.timeoutMillis = timeoutMillis;

        this.task = new Runnable(){
            @Override
            public void run() {
                // This is the same monitor the caller holds while creating the latch and while
                // copying results, so these writes are visible to it.
                synchronized (task) {
                    try {
                        error = null;
                        try {
                            result = callable.call();
                        } catch (Exception e) {
                            error = e;
                        }
                    }finally {
                        // The countdown sits in finally so a waiting caller is released even when
                        // call throws an Error.
                        if(latch != null)
                            latch.countDown();
                    }
                }
            }
        };
    }

    @Override
    public T call() throws Exception {
        // On the inline path there is no latch and no timeout, and exceptions propagate directly.
        if(Thread.currentThread() == handler.getLooper().getThread()) {
            // call directly if we're on the correct thread already
            return callable.call();
        } else {
            synchronized (this) {
                synchronized (task) {
                    // create latch and post task to handler
                    latch = new CountDownLatch(1);
                    // Handler.post returns false when the looper is exiting, in which case the
                    // task would never run.
                    if(!handler.post(task)) {
                        throw new Exception("Failed to post task to handler");
                    }
                }


                // wait for task to complete
                if(!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    throw new TimeoutException("Timeout while waiting for value");
                }

                T resultValue = null;
                Exception errorValue = null;
                // The copy and clear happen under the task monitor so the next caller starts with
                // empty result and error fields.
                synchronized (task) {
                    // copy values and clear local data
                    resultValue = result;
                    result = null;
                    errorValue = error;
                    error = null;
                }

                // rethrow exception
                if(errorValue != null) {
                    throw errorValue;
                }

                // the copied value is returned
                return resultValue;
            }
        }
    }
}
