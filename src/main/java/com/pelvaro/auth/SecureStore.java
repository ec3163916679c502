package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.SecureStorageException;

/**
 * A SecureStore is used by AuthMan to store authentication and authorization tokens persistently.
 * The exact mechanism is specific to a platform.
 */
public interface SecureStore {
    /**
     * The whole store is read and written as one opaque byte array; its format is set by the
     * callers.
     */
    public byte[] readData() throws SecureStorageException;

    public void writeData(byte[] data) throws SecureStorageException;
}
