package com.rsa.securidlib.exceptions;

/**
 * Indicates that the token database holds the most tokens allowed.
 */
public class DatabaseFullException extends SecurIDLibException
{
}
