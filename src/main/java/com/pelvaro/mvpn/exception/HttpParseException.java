package com.pelvaro.mvpn.exception;

/**
 * A request or status line that cannot be parsed.
 */
public class HttpParseException extends Exception
{
    public HttpParseException(String message)
    {
        super(message);
    }
}
