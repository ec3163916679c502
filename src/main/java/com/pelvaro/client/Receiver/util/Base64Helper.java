package com.pelvaro.client.Receiver.util;

import java.util.Base64;

/**
 * Base64 of the store's icon data (decoded, line breaks allowed) and of the images that the store
 * browser hands to its web view as data URIs.
 */
public final class Base64Helper {

    private Base64Helper() {
    }

    public static byte[] decode(char[] data) {
        return Base64.getMimeDecoder().decode(new String(data));
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
