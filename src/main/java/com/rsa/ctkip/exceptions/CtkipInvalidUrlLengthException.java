package com.rsa.ctkip.exceptions;

/**
 * Indicates that the CT-KIP URL is empty or too long.
 */
public class CtkipInvalidUrlLengthException extends CTKIPException
{
}
