package com.rsa.securidlib.exceptions;

/**
 * Indicates that the token has passed its expiration date.
 */
public class ExpiredTokenException extends SecurIDLibException
{
}
