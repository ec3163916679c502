package com.rsa.securidlib.sdtid.exceptions;

/**
 * Indicates that a token file (.sdtid) could not be parsed.
 */
public class SdtidFileParseException extends com.rsa.securidlib.exceptions.SecurIDLibException
{
}
