/*
 * Immutable pair of a URL and whether the server answered with a permanent move or found, both set
 * once in the constructor.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import java.net.URL;

public class WebInterfaceInfo {
    public enum ResponseType {
        URL_MOVED_PERM, FOUND;
    }

    private final URL url;
    private final ResponseType responseType;

    public ResponseType getResponseType() {
        return responseType;
    }

    public URL getUrl() {
        return url;
    }

    public WebInterfaceInfo(URL url, ResponseType responseType) {
        this.url = url;
        this.responseType = responseType;
    }
}
