package com.rsa.securidlib.exceptions;

/**
 * Indicates that the crypto engine or a crypto primitive could not be initialized.
 */
public class CryptoInitializationException extends SecurIDLibException
{
}
