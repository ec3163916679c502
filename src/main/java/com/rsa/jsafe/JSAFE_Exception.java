package com.rsa.jsafe;

/**
 * Superclass of the toolkit's exceptions.
 */
public class JSAFE_Exception extends Exception {
    public JSAFE_Exception() {
    }

    public JSAFE_Exception(String message) {
        super(message);
    }
}
