package com.rsa.ctkip.exceptions;

/**
 * Indicates that the activation code is empty or too long.
 */
public class CtkipInvalidActivationCodeLengthException extends CTKIPException
{
}
