package com.rsa.securidlib.exceptions;

/**
 * Indicates that a parameter was null, empty or out of range.
 */
public class InvalidParameterException extends SecurIDLibException
{
}
