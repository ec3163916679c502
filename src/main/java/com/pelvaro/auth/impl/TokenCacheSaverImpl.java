/*
 * Persists the token caches as one Java-serialized PersistedState blob in the configured secure
 * store. The constructor reads the blob back and hands it to restoreState. saveNow fills a fresh
 * PersistedState from the caches, serializes it and writes the bytes. Failures on either path are
 * only logged, so a missing or unreadable blob leaves the caches as they were.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.SecureStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the token caches in the environment's secure store: the saved state is read back when the
 * manager is built, and written after each change that asks for it.
 */
public class TokenCacheSaverImpl implements ClientSupport {
    private final AuthManImpl authMan;

    public TokenCacheSaverImpl(AuthManImpl authMan) {
        this.authMan = authMan;
        try {
            byte[] data = store().readData();
            // Null or empty data means nothing was saved yet, so restoring is skipped.
            if (data != null && data.length > 0) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                    authMan.getTokenCaches().restoreState((PersistedState) in.readObject());
                }
            }
        } catch (Exception e) {
            AuthUtils.logFormattedError("TokenCacheSaverImpl could not restore the token caches: %s", e);
        }
    }

    private SecureStore store() throws Exception {
        return authMan.getConfiguration().getSecureStore();
    }

    @Override
    public void save(boolean async) {
        if (!async) {
            saveNow();
            return;
        }
        // Each asynchronous save gets its own thread; because saveNow is synchronized, overlapping
        // saves run one after another.
        new Thread(this::saveNow, "TokenCacheSaver").start();
    }

    @Override
    public synchronized void saveNow() {
        try {
            PersistedState state = new PersistedState();
            authMan.getTokenCaches().saveState(state);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(state);
            }
            store().writeData(bytes.toByteArray());
        } catch (Exception e) {
            AuthUtils.logFormattedError("TokenCacheSaverImpl could not save the token caches: %s", e);
        }
    }
}
