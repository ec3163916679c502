package com.rsa.securidlib.exceptions;

/**
 * Indicates that the Device ID was not accessible when performing an operation.
 *
 * @see SecurIDLibException
 */
public class DeviceIDInaccessibleException extends SecurIDLibException
{
}
