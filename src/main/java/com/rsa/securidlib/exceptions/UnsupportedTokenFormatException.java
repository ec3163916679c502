package com.rsa.securidlib.exceptions;

/**
 * Indicates that the token's format or settings are not supported.
 */
public class UnsupportedTokenFormatException extends SecurIDLibException
{
}
