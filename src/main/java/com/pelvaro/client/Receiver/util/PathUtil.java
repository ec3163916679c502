package com.pelvaro.client.Receiver.util;

/**
 * Puts a location into the form that is appended to a store URL: forward slashes, no repeated
 * slashes, no surrounding blanks.
 */
public final class PathUtil {

    private PathUtil() {
    }

    public static String normalize(String location) {
        return location.trim().replace('\\', '/').replaceAll("/{2,}", "/");
    }
}
