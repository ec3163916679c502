package com.rsa.ctkip.exceptions;

/**
 * Indicates that the CT-KIP URL is not an http or https URL.
 */
public class CtkipInvalidUrlException extends CTKIPException
{
}
