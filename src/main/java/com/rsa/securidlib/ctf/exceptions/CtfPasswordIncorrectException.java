package com.rsa.securidlib.ctf.exceptions;

/**
 * Indicates that the password given for a CTF string is wrong.
 */
public class CtfPasswordIncorrectException extends com.rsa.securidlib.exceptions.DecryptFailException
{
}
