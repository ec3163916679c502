package com.rsa.securidlib.exceptions;

/**
 * Indicates that the token is bound to another device.
 */
public class InvalidDeviceBindingException extends SecurIDLibException
{
}
