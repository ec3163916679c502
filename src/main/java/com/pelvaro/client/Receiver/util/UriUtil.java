package com.pelvaro.client.Receiver.util;

import android.net.Uri;

import java.io.File;

/**
 * Turns a local file path, such as the collected log file's, into a file Uri.
 */
public class UriUtil {

    /** A null or empty path can't be converted and gives null. */
    public Uri toUri(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        return Uri.fromFile(new File(path));
    }
}
