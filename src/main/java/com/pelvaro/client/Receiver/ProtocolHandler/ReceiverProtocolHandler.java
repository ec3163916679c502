package com.pelvaro.client.Receiver.ProtocolHandler;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class ReceiverProtocolHandler implements ProtocolUrlHandler
{
    /**
     * Null until parseUrl runs, then holds the authority from the most recent call.
     */
    private String authority;
    /**
     * Parse : "action" parameters field
     */
    private String parseAction(HashMap parameters) throws ProtocolHandlerException
    {
        // Accepts "detect" or "launch" in any letter case and returns it with its original casing.
        String action = (String) parameters.get("action");

        if (action != null && (action.equalsIgnoreCase("detect") || action.equalsIgnoreCase("launch")))
        {
            return action;
        }

        throw new ProtocolHandlerException("Invalid Action : " + action);
    }

    /**
     * Parse : serverProtocolVersion parameters field
     */
    private int parseServerProtocolVersion(HashMap parameters) throws ProtocolHandlerException
    {
        // A missing value or a non-numeric one such as "v2" makes parseInt throw; both are
        // rethrown as ProtocolHandlerException.
        String serverProtocolVersion = (String) parameters.get(ProtocolConstants.serverProtocolVersionKey);

        try
        {
            return Integer.parseInt(serverProtocolVersion);
        }
        catch (Exception ex)
        {
            throw new ProtocolHandlerException("Invalid Server protocol Version : " + serverProtocolVersion + ", Exception message : " + ex.getMessage());
        }
    }

    /**
     * Parse : staTicket parameters field
     */
    private String parseStaTicket(HashMap parameters)
    {
        // An absent key gives null; a present value, even an empty one, is returned as is.
        return (parameters.containsKey("staTicket") ? (String) parameters.get("staTicket") : null);
    }

    /**
     * Parse : Ticket parameters field
     */
    private String parseTicket(HashMap parameters) throws ProtocolHandlerException
    {
        String ticket = (String) parameters.get("ticket");

        // The ticket is required, so a missing or empty value rejects the whole URL.
        if (ticket == null || ticket.isEmpty())
        {
            throw new ProtocolHandlerException("Null/empty Ticket");
        }

        return ticket;
    }

    /**
     * Parse : Transport parameters field
     */
    private String parseTransport(HashMap parameters) throws ProtocolHandlerException
    {
        String transport = (String) parameters.get(ProtocolConstants.transportKey);

        // Only http or https in any letter case is accepted; the value is later used verbatim as a
        // URL scheme.
        if (transport != null && (transport.equalsIgnoreCase("http") || transport.equalsIgnoreCase("https")))
        {
            return transport;
        }

        throw new ProtocolHandlerException("Invalid Transport : " + transport);
    }

    /**
     * Split a "key=value&key=value" string into URL-decoded fields.
     */
    private HashMap<String, String> parseQueryString(String str) throws UnsupportedEncodingException
    {
        HashMap<String, String> query = new HashMap<String, String>();

        // "action=detect&ticket=a%2Bb" gives {action=detect, ticket=a+b}; with a duplicate key the
        // later pair wins.
        for (String param : str.split("&"))
        {
            // A pair with no '=' gives -1 here, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException.
            int equalIdx = param.indexOf("=");

            // Splits only at the first '=', so "a=b=c" maps key "a" to "b=c".
            query.put(URLDecoder.decode(param.substring(0, equalIdx), "UTF-8"), URLDecoder.decode(param.substring(equalIdx + 1), "UTF-8"));
        }

        return query;
    }

    /**
     * Get : Authority
     */
    @Override
    public String getAuthority()
    {
        return authority;
    }

    /**
     * URL encode string
     */
    @Override
    public String encodeQuery(HashMap<String, String> params) throws ProtocolHandlerException
    {
        StringBuilder query = new StringBuilder();

        try
        {
            // HashMap iteration order decides the order of the pairs, so it is not fixed.
            for (String key : params.keySet())
            {
                query.append(URLEncoder.encode(key, "UTF-8"));
                query.append("=");
                query.append(URLEncoder.encode(params.get(key), "UTF-8"));
                query.append("&");
            }

            String queryString = query.toString();

            // Drops the trailing '&'; for an empty map lastIndexOf is -1, the substring throws,
            // and the catch rethrows it as ProtocolHandlerException.
            queryString = queryString.substring(0, queryString.lastIndexOf("&"));

            return queryString;

        }
        catch (Exception ex)
        {
            throw new ProtocolHandlerException("Exception while forming URL encoded query string : " + ex.getMessage());
        }
    }

    /**
     * Parse incoming URL and return hash map of all the parameters
     */
    @Override
    public HashMap<String, Object> parseUrl(String protocolUrl) throws Exception
    {
        String urlProtocolString = protocolUrl.split(ProtocolConstants.receiverScheme)[1];
        // The authority is everything before the last '/', here "host/app"; the last segment is
        // the encoded field string.
        authority = urlProtocolString.substring(0, urlProtocolString.lastIndexOf('/'));
        String authority64 = urlProtocolString.substring(urlProtocolString.lastIndexOf('/') + 1);
        // The decoded bytes become a String in the platform default charset.
        String cred64 = new String(Base64.decode(authority64, Base64.DEFAULT));

        // Parse
        HashMap<String, String> fields = parseQueryString(cred64);

        // Update hash map
        HashMap<String, Object> data = new HashMap<>();

        // action
        data.put("action", parseAction(fields));

        // serverProtocolVersion
        data.put(ProtocolConstants.serverProtocolVersionKey, parseServerProtocolVersion(fields));

        // Ticket
        data.put("ticket", parseTicket(fields));

        // Transport Protocol
        data.put(ProtocolConstants.transportKey, parseTransport(fields));

        // STA ticket
        data.put("staTicket", parseStaTicket(fields));

        // The map holds action, version as an Integer, ticket, transport and staTicket, which may
        // be null.
        return data;
    }

    /**
     * An inner, non-static class, so each instance refers to the handler that created it;
     * fallbackUrl is null when there is no STA ticket.
     */
    public class ProtocolUrls{
        private String primaryUrl;
        private String fallbackUrl;
        ProtocolUrls(String primaryUrl, String fallbackUrl)
        {
            this.primaryUrl = primaryUrl;
            this.fallbackUrl = fallbackUrl;
        }
        public String getPrimaryUrl()
        {
            return primaryUrl;
        }

        public String getFallbackUrl()
        {
            return fallbackUrl;
        }
    }
    @Override
    public ProtocolUrls getDetectionUrls(HashMap parameters, String protocolUrlAuthority) throws ProtocolHandlerException
    {
        if(protocolUrlAuthority == null) {
            throw new ProtocolHandlerException("Authority string is null");
        }
        String detectionAuthority = protocolUrlAuthority;
        // A missing detection path replaces the last segment: "host/app/x" becomes
        // "host/app/clientAssistant/reportDetectionStatus"; with no '/', substring throws an
        // unchecked exception.
        if(!detectionAuthority.contains(ProtocolConstants.detectionPath)) {
            detectionAuthority = detectionAuthority.substring(0, detectionAuthority.lastIndexOf("/")).concat(ProtocolConstants.detectionPath);
        }

        // A staTicket key holding null, as parseUrl produces, is treated the same as a missing
        // key.
        if(parameters.get("staTicket") == null)
        {
            return new ProtocolUrls(parameters.get(ProtocolConstants.transportKey) + "://" + detectionAuthority, null);
        }
        // With an STA ticket the primary is always https and the fallback uses the parsed
        // transport, so both match when the transport is https.
        return new ProtocolUrls("https://"+ detectionAuthority, parameters.get(ProtocolConstants.transportKey) + "://" + detectionAuthority);
    }

    @Override
    public ProtocolUrls getIcaFileUrls(HashMap parameters, String protocolUrlAuthority) throws ProtocolHandlerException
    {
        if(protocolUrlAuthority == null) {
            throw new ProtocolHandlerException("Authority string is null");
        }
        String icaAuthority = protocolUrlAuthority;
        // Same replacement as for detection, using the ICA-file path instead.
        if(!icaAuthority.contains(ProtocolConstants.icaFilePath)) {
            icaAuthority = icaAuthority.substring(0, icaAuthority.lastIndexOf("/")).concat(ProtocolConstants.icaFilePath);
        }

        // A null staTicket gives only a primary URL built with the parsed transport.
        if(parameters.get("staTicket") == null)
        {
            return new ProtocolUrls(parameters.get(ProtocolConstants.transportKey) + "://" + icaAuthority, null);
        }
        // An https primary and a fallback in the parsed transport, as in getDetectionUrls.
        return new ProtocolUrls("https://" + icaAuthority, parameters.get(ProtocolConstants.transportKey) + "://" + icaAuthority);
    }
}
