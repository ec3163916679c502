/*
 * Contract for posting a report to a URL, either directly or through a proxy.
 */
package com.pelvaro.client.Receiver.ProtocolHandler;

public interface ProtocolSender
{
    ProtocolResponse sendReport(final String url, final String report, final String proxy, final String proxyPath) throws ProtocolHandlerException;
}
