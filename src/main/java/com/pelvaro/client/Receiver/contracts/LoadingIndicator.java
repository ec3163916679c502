package com.pelvaro.client.Receiver.contracts;

import android.content.Context;

import io.reactivex.Completable;

/**
 * Tracks authentication and readiness and creates session handlers.
 */
public interface LoadingIndicator {
    void setAuthRequired(boolean required);

    void logout();

    boolean isAuthenticated();

    boolean isReady();

    /**
     * A new Completable is built from the Context passed in.
     */
    Completable createSessionHandler(Context context);
}
