package com.rsa.jsafe;

/**
 * Indicates that an algorithm was given parameters it does not take.
 */
public class JSAFE_InvalidParameterException extends JSAFE_Exception {
    public JSAFE_InvalidParameterException(String message) {
        super(message);
    }
}
