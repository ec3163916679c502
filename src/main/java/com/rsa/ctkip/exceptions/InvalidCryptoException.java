package com.rsa.ctkip.exceptions;

/**
 * Indicates that the CT-KIP crypto engine is missing or unusable.
 */
public class InvalidCryptoException extends CTKIPException
{
}
