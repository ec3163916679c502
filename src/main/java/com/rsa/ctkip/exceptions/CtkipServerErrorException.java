package com.rsa.ctkip.exceptions;

/**
 * Indicates that the CT-KIP server answered with an error status.
 */
public class CtkipServerErrorException extends CTKIPException
{
}
