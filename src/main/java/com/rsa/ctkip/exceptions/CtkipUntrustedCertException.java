package com.rsa.ctkip.exceptions;

/**
 * Indicates that the CT-KIP server's certificate chain is not trusted.
 */
public class CtkipUntrustedCertException extends CTKIPException
{
}
