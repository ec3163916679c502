package com.rsa.ctkip.exceptions;

/**
 * Indicates that the CT-KIP server could not be reached or answered badly.
 */
public class CtkipCommunicationException extends CTKIPException
{
}
