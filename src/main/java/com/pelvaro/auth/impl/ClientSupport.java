package com.pelvaro.auth.impl;

/**
 * Writes the token caches to the app's secure store.
 */
public interface ClientSupport {
    void save(boolean async);

    void saveNow();
}
