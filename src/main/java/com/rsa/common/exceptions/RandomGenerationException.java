package com.rsa.common.exceptions;

/**
 * Indicates that random bytes could not be generated.
 */
public class RandomGenerationException extends Exception
{
}
