/*
 * Handles a URL string, and its handler may throw any checked Exception.
 */
package com.pelvaro.client.Receiver.contracts;

public interface UrlCallback {
    /**
     * Declared as throws Exception, so callers have to handle checked exceptions in general.
     */
    void handleUrl(String url) throws Exception;
}
