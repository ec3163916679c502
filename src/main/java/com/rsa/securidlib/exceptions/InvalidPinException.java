package com.rsa.securidlib.exceptions;

/**
 * Indicates that the PIN holds characters that the token's PIN type does not allow.
 */
public class InvalidPinException extends SecurIDLibException
{
}
