package com.rsa.securidlib.ctf.exceptions;

/**
 * Indicates that a CTF string is not well formed.
 */
public class InvalidCtfFormatException extends com.rsa.securidlib.exceptions.SecurIDLibException
{
}
