package com.pelvaro.auth.impl;

import app.auth2.CancelToken;

/**
 * Cancels every request that started before a logoff, and holds new ones cancelled until the
 * logoff is marked complete.
 */
public class CancelGate {
    private long generation = 0;
    private boolean resetting = false;

    public synchronized CancelToken wrap(final CancelToken token) {
        final long started = generation;
        return new CancelToken() {
            @Override
            public boolean isCancelled() {
                synchronized (CancelGate.this) {
                    if (resetting || generation != started) {
                        return true;
                    }
                }
                return token != null && token.isCancelled();
            }
        };
    }

    public synchronized void cancel() {
        ++generation;
        resetting = true;
    }

    public synchronized void markReset() {
        resetting = false;
    }
}
