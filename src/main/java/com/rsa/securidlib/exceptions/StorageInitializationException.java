package com.rsa.securidlib.exceptions;

/**
 * Indicates that the token storage was already set.
 */
public class StorageInitializationException extends SecurIDLibException
{
}
