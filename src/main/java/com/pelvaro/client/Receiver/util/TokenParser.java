package com.pelvaro.client.Receiver.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Reads the site path that a gateway's logon content points at: the path of an address, or the
 * content itself when it is a bare path. Blank content gives null.
 */
public final class TokenParser {

    private TokenParser() {
    }

    public static String parse(String content) {
        String text = content == null ? "" : content.trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            URI uri = new URI(text);
            return uri.isAbsolute() ? uri.getPath() : text;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
