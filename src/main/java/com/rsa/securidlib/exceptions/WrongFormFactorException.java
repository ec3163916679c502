package com.rsa.securidlib.exceptions;

/**
 * Indicates that the token was issued for another form factor.
 */
public class WrongFormFactorException extends SecurIDLibException
{
}
