package com.rsa.securidlib.exceptions;

/**
 * Indicates that an XML document could not be parsed.
 */
public class XmlParseException extends SecurIDLibException
{
}
