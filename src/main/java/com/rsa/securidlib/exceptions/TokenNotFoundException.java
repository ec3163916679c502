package com.rsa.securidlib.exceptions;

/**
 * Indicates that no stored token has the given serial number.
 */
public class TokenNotFoundException extends SecurIDLibException
{
}
