package com.rsa.securidlib.ctf.exceptions;

/**
 * Indicates that a CTF string fails its typing checksum.
 */
public class CtfTypoChecksumException extends com.rsa.securidlib.exceptions.SecurIDLibException
{
}
