package com.rsa.securidlib.exceptions;

/**
 * Indicates that an encryption operation was unsuccessful.
 */
public class EncryptFailException extends SecurIDLibException
{
}
