/*
 * Read-only pair of an HTTP status code and body text; only classes in this package can construct
 * it.
 */
package com.pelvaro.client.Receiver.ProtocolHandler;

public class ProtocolResponse
{
    private int statusCode;
    private String body;

    ProtocolResponse(int statusCode, String body)
    {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getBody()
    {
        return body;
    }
}
