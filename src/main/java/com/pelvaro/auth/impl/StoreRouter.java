package com.pelvaro.auth.impl;

import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;

import app.auth2.CancelToken;

/**
 * Decides how a store is reached (directly or through its gateway).
 */
public interface StoreRouter {
    boolean canRoute(StoreConfiguration storeConfiguration, CancelToken cancelToken) throws AuthManException;

    void reset();

    Route resolveRoute(StoreConfiguration storeConfiguration) throws AuthManException;
}
