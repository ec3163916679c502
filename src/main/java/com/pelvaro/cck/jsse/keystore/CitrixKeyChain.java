package com.pelvaro.cck.jsse.keystore;

import android.content.Context;

import java.io.File;

/**
 * The crypto kit's key chain: a folder of the app's private storage where the kit keeps the
 * certificates and keys that it imports, prepared once before the kit's sockets are used.
 */
public final class CitrixKeyChain {
    private CitrixKeyChain() {
    }

    /** Makes (if needed) the key chain folder named name under the app's private files. */
    public static synchronized void prepareForUse(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create key chain folder " + dir);
        }
    }
}
