/*
 * Picks the I/O wrapper for a file by storage type: RandomAccessFileWrapper for internal paths and
 * FileChannelWrapper for external ones, each given its own CDMUtils; any other value logs an error
 * and falls back to the internal wrapper.
 */
package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.io.IOException;

import app.logging2.Logger2;

class FileContextFactory {

    private static final String TAG = "FileContextFactory";

    static IFileContext create(File rootDest, boolean writeable, CDMUtils.StorageType type) throws IOException {
        switch (type) {
            case INTERNAL_STORAGE:
                return new RandomAccessFileWrapper(rootDest, writeable, new CDMUtils());
            case EXTERNAL_STORAGE:
                return new FileChannelWrapper(rootDest, writeable, new CDMUtils());
        }
        Logger2.logError(TAG, "Unsupported storage type");
        return new RandomAccessFileWrapper(rootDest, writeable, new CDMUtils());
    }
}
