/*
 * Unchecked exception for fatal V3 expansion errors; each message gets a fixed prefix.
 */
package com.pelvaro.client.module;

class V3ExpanderException extends IllegalStateException {
    private static final String PRE_MESSAGE = "***Unrecoverable error in expansion.***";

    public V3ExpanderException(String msg) {
        super(PRE_MESSAGE + msg);
    }
}
