package com.pelvaro.mvpn.exception;

import java.io.IOException;

/**
 * A request or status line that cannot be parsed; the proxy's stream readers pass it on as an
 * I/O failure.
 */
public class HttpParseException extends IOException
{
    public HttpParseException(String message)
    {
        super(message);
    }
}
