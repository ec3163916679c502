/*
 * Checked exception carrying only a message; the cause is not kept.
 */
package com.pelvaro.client.Receiver.ProtocolHandler;

public class ProtocolHandlerException extends Exception
{
    public ProtocolHandlerException(String msg)
    {
        super(msg);
    }
}
