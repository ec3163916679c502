/*
 * Checked exception that wraps either a cause or a message when a flag fetch or an event upload
 * fails.
 */
package com.pelvaro.sdk.featureflag.impl;

public class FetchException extends Exception {

    public FetchException(Exception e) {
        super(e);
    }

    public FetchException(String s) {
        super(s);
    }

}
