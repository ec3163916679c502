/*
 * Contract for decoding a launch URL into a parameter map, encoding query strings and deriving
 * detection and ICA-file URLs from an authority string.
 */
package com.pelvaro.client.Receiver.ProtocolHandler;

import java.util.HashMap;

public interface ProtocolUrlHandler
{
    public String getAuthority();

    public String encodeQuery(HashMap<String, String> parameters) throws ProtocolHandlerException;

    public HashMap<String, Object> parseUrl(String protocolUrl) throws Exception;

    public ReceiverProtocolHandler.ProtocolUrls getDetectionUrls(HashMap parameters, String authority) throws ProtocolHandlerException;

    public ReceiverProtocolHandler.ProtocolUrls getIcaFileUrls(HashMap parameters, String authority) throws ProtocolHandlerException;
}
