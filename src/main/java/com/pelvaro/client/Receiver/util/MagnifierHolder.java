package com.pelvaro.client.Receiver.util;

import java.io.IOException;

/**
 * Encodes the text that the store's web UI receives in its ajax answers (ctxs_ajax_complete):
 * Base64 of its UTF-8 bytes, so that any content passes inside a script string.
 */
public final class MagnifierHolder {

    private MagnifierHolder() {
    }

    public static String encode(String text) throws IOException {
        if (text == null) {
            return "";
        }
        return Base64Helper.encode(text.getBytes("UTF-8"));
    }
}
