package com.rsa.securidlib.exceptions;

/**
 * Indicates that the PIN is neither empty nor 4 to 8 characters long.
 */
public class InvalidPinLengthException extends SecurIDLibException
{
}
