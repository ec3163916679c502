package com.rsa.securidlib.exceptions;

/**
 * Indicates that a decryption operation was unsuccessful.
 *
 * @see SecurIDLibException
 */
public class DecryptFailException extends SecurIDLibException
{
}
