package com.rsa.securidlib.exceptions;

/**
 * Indicates that the token database could not be read or written.
 */
public class DatabaseException extends SecurIDLibException
{
}
