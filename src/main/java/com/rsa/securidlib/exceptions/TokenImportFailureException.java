package com.rsa.securidlib.exceptions;

/**
 * Indicates that a token could not be imported.
 */
public class TokenImportFailureException extends SecurIDLibException
{
}
