package com.rsa.securidlib.exceptions;

/**
 * Indicates that token data could not be serialized.
 */
public class SerializationException extends SecurIDLibException
{
}
