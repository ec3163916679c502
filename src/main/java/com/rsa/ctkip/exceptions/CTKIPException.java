package com.rsa.ctkip.exceptions;

/**
 * Superclass of exceptions thrown by the CT-KIP client.
 */
public class CTKIPException extends com.rsa.securidlib.exceptions.SecurIDLibException
{
}
