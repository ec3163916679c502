package com.rsa.securidlib.exceptions;

/**
 * Superclass of exceptions thrown by the SecurIDLib.
 */
public class SecurIDLibException extends Exception
{
}
