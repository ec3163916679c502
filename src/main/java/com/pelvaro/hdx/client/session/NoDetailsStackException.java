/*
 * Stack error with a key, cause and bundle name, but no format arguments.
 */
package com.pelvaro.hdx.client.session;

class NoDetailsStackException extends StackException {
    public NoDetailsStackException(String key, Throwable cause, String bundleName) {
        super(key, cause, bundleName, null);
    }
}
