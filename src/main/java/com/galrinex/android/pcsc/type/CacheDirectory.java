package com.galrinex.android.pcsc.type;

import android.content.Context;

import java.io.File;

/**
 * The directory under the app's cache that the PC/SC client library keeps its files in. It is made
 * once per process, before the native layer starts.
 */
public class CacheDirectory {
    private static File directory;
    private final Context context;

    public CacheDirectory(Context context) {
        this.context = context;
    }

    public static synchronized boolean isInitialized() {
        return directory != null;
    }

    public synchronized void initialize() {
        File dir = new File(context.getCacheDir(), "pcsclite");
        if (dir.isDirectory() || dir.mkdirs()) {
            directory = dir;
        }
    }
}
