/*
 * Builds and decorates HTTP requests. It covers raw POST text, single headers chosen by an enum,
 * host and port read from URL strings, a 200 check on raw response text, and default and common
 * headers for GET, HEAD and POST wrappers. The wrapper types are cast to Apache HttpGet, HttpHead
 * and HttpPost, so each wrapper passed in must be an instance of the matching Apache class.
 * setGetHeaders and setPostHeaders copy caller headers, fill in Accept and Content-Type when
 * absent, and then apply the common headers last. Because setHeader overwrites a header of the
 * same name, the common headers replace any caller value under those names.
 */
package com.pelvaro.client.Receiver.util;

import android.webkit.URLUtil;

import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;

import app.cookie.ClonedHeader;
import app.cookie.HttpGetRequest;
import app.cookie.HttpHeadRequest;
import app.cookie.HttpPostRequest;
import app.credential.LocaleInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;

public class HttpUtil {
    /**
     * Tag passed to AppLog for messages from this class.
     */
    private static final String className = "HttpUtil";

    /**
     * Assembles the request line, the headers, a blank line and the body. For example, uri "/x",
     * host "h", port 80 and content "a=1" give "POST /x HTTP/1.1", then "Host: h:80" and
     * "Content-Length: 3". Content-Length is content.length(), the count of Java chars. The double
     * CRLF after "Connection: Close" separates the headers from the body. A null content throws
     * NullPointerException.
     */
    public static String buildPostRequest(String uri, String host, int port, String content) {
        String userAgent = EnforcementUtils.getUserAgent()+ " CitrixWebHelper/1.0.0.0";
        String requestLine = "POST " + uri + " HTTP/1.1" + "\r\n";
        String contentType = "Content-Type: application/x-www-form-urlencoded\r\n";
        String hostHeader = "Host: " + host + ":" + port + "\r\n";
        String contentLength = "Content-Length: " + content.length() + "\r\n";
        String userAgentHeader = "User-Agent: " + userAgent + "\r\n";
        String connectionHeader = "Connection: Close\r\n\r\n";
        return requestLine + contentType + hostHeader + contentLength + userAgentHeader + connectionHeader + content + "\r\n";
    }

    /**
     * Maps each type to one header. Some types produce Content-Type, Connection, Expect or
     * Authorization rather than Accept. Four types have no case and return null:
     * CONTENT_TYPE_ACTIVESESSIONLIST_UPDATE, GZIP_DEFLATE_ENCODING, ACCEPT_CASTICKET_CONTENT_TYPE
     * and ACCEPT_EVENTHUB_CONTENT_TYPE. A null type makes the switch throw NullPointerException.
     */
    public static ClonedHeader createAcceptHeader(AcceptHeaderType type) {
        switch(type) {
            case ACCEPT_ALL: return new ClonedHeader("Accept", "*/*" );
            case ACCEPT_ACCOUNTS_CONTENT_TYPE: return new ClonedHeader("Accept", "application/vnd.citrix.roamingaccounts+xml");
            case ACCEPT_PNA_CONFIG_CONTENT_TYPE: return new ClonedHeader("Accept", "text/xml" );
            case ACCEPT_DISCOVERY_CONTENT_TYPE: return new ClonedHeader("Accept", "application/vnd.citrix.discovery+xml" );
            case ACCEPT_ENDPOINT_CONTENT_TYPE: return new ClonedHeader("Accept", "application/vnd.citrix.endpoints+xml");
            case ACCEPT_RESOURCE_CONTENT_TYPE: return new ClonedHeader("Accept", "application/vnd.citrix.resources+xml");
            case ACCEPT_PNA_RESOURCE_CONTENT_TYPE: return new ClonedHeader("Accept", "text/xml" );
            case ACCEPT_SF_IMAGE_CONTENT_TYPE: return new ClonedHeader("Accept", "image/png");
            case ACCEPT_SF_ICA_CONTENT_TYPE: return new ClonedHeader("Accept", "application/vnd.citrix.launchdata+xml" );
            case ACCEPT_PNA_ICA_CONTENT_TYPE: return new ClonedHeader("Accept", "application/x-ica" );
            case ACCEPT_SF_WEB_HTML_CONTENT_TYPE: return new ClonedHeader("Accept", "text/html");
            case ACCEPT_SF_WEB_MANIFEST_CONTENT_TYPE: return new ClonedHeader("Accept", "text/cache-manifest" );
            // This value is the default Accept that setGetHeaders and setPostHeaders add when the
            // caller supplies none.
            case ACCEPT_SF_WEB_AJAX_CONTENT_TYPE: return new ClonedHeader("Accept", "application/json,text/javascript,*/*; q=0.01");
            case ACCEPT_SF_WEB_CONFIG_CONTENT_TYPE: return new ClonedHeader("Accept", "application/xml");
            case ACCEPT_SF_WEB_USER_NAME_CONTENT_TYPE: return new ClonedHeader("Accept", "text" );
            case ACCEPT_DEMO_REGISTRATION_CONTENT_TYPE: return new ClonedHeader("Accept", "application/json");
            case ACCEPT_SF_SUBSCRIPTIONRESULT_CONFLICT_CONTENT_TYPE: return new ClonedHeader("Accepts", "application/vnd.citrix.subscriptionresult+xml,application/vnd.citrix.subscriptionresult+xml");
            case CONTENT_TYPE_SF_SUBSCRIPTION_UPDATE: return new ClonedHeader("Content-Type", "application/vnd.citrix.subscriptionupdate+xml");
            case CONNECTION_SUBSCRIPTION_KEEP_ALIVE:return new ClonedHeader("Connection", "Keep-Alive");
            case EXPECT_SF_SUBSCRIPTION: return new ClonedHeader("Expect", "100-continue");
            case AUTHORIZATION_SF_AUTH_TYPE: return new ClonedHeader("Authorization", "CitrixAuth H4sIA...." );
            case ACCEPT_ACTIVESESSIONLIST_CONTENT_TYPE: return new ClonedHeader("Accept", "application/vnd.citrix.sessionstate+xml");
            case AUTHORIZATION_SESSION_LIST_AUTH_TYPE: return new ClonedHeader("Authorization", "CitrixAuth ...");
            case ACCEPT_TOKEN_VALIDATE_CONTENT_TYPE: return new ClonedHeader("Content-Type", "application/vnd.citrix.claimsidentity+xml");
            case ACCEPT_JSON_CONTENT_TYPE: return new ClonedHeader("Accept", "application/json");
            case ACCEPT_XML_CONTENT_TYPE: return new ClonedHeader("Accept", "application/xml");
            case ACCEPT_JWT_CONTENT_TYPE: return new ClonedHeader("Accept", "application/jwt");
            default: return null;
        }
    }

    public static String getHost2(String endpoint) {
        if(endpoint == null || endpoint.isEmpty()) {
            return "";
        }
        try {
            URI uri  = new URI(endpoint);
            return uri.getHost();
        } catch (URISyntaxException e) {
            AppLog.error(className, "Exception occured while parsing URL." + e.toString());
        }
        //wrong URL passed.
        return "";
    }

    public static int getPort(String endpoint) {
        try{
            URI uri  = new URI(endpoint);
            int port = uri.getPort();

            // equalsIgnoreCase lets "HTTPS" and "Http" match as well.
            if(port == -1 && uri.getScheme().equalsIgnoreCase("https")) {
                port = 443;
            }
            else if(port == -1 && uri.getScheme().equalsIgnoreCase("http")) {
                port = 80;
            }
            return port;
        }
        catch(Exception e) {
            AppLog.error(className, "Exception occured while parsing URL." + e.toString());
        }
        return -1;
    }

    /**
     * The argument is cast to HttpResponse, so any other type throws ClassCastException.
     */
    public static boolean hasStoreFrontInstanceId(Object response) {
        return AuthManUtils.hasHeader((HttpResponse)response, "X-StoreFront-InstanceId");
    }

    /**
     * The pattern matches only status 200 at the very start of the text; without MULTILINE, ^
     * anchors at the start of the whole string. The result is therefore 200 or -1. For example,
     * "HTTP/1.1 200 OK" matches "HTTP/1.1 200", which splits into "HTTP/1.1" and "200" and gives
     * 200. "HTTP/1.1 404 Not Found" gives -1.
     */
    public static int parseStatusCode(String rawResponse) {
        String pattern = "^http/1\\.\\d\\s+200";
        Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = regex.matcher(rawResponse);
        int statusCode = -1;
        if (matcher.find()){
            String statusCodeLine = matcher.group();
            String [] statusLineValues = statusCodeLine.split("\\s+");
            if (statusLineValues.length >= 2) {
                statusCode = Integer.parseInt(statusLineValues[1]);
            }
        }
        return statusCode;
    }

    /**
     * Types that map to no header leave the request unchanged.
     */
    public static void setAcceptHeader(HttpGetRequest get, AcceptHeaderType acceptHeaderType) {
        ClonedHeader acceptHeader = createAcceptHeader(acceptHeaderType);
        if(acceptHeader != null) {
            ((HttpGet) get).setHeader(acceptHeader);
        }
    }

    public static void setPostAcceptHeader(HttpPostRequest post, AcceptHeaderType acceptHeaderType) {
        ClonedHeader acceptHeader = createAcceptHeader(acceptHeaderType);
        if(acceptHeader != null){
            ((HttpPost) post).setHeader(acceptHeader);
        }
    }

    /**
     * A null map is allowed here, and only the defaults and common headers are set. Key checks
     * ignore case, so "accept" counts as an Accept header.
     */
    public static void setGetHeaders(HttpGetRequest get, Map<String, String> headers) {
        boolean acceptHeaderExists = false;
        boolean contentTypeExists = false;

        if (headers != null) {

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // The caller's HTTPS flag is dropped because setCommonGetHeaders sets it from the
                // request URI.
                if(entry.getKey().equalsIgnoreCase("X-Citrix-IsUsingHTTPS"))
                    continue;

                if (entry.getKey().equalsIgnoreCase("Accept")) {
                    acceptHeaderExists = true;
                }

                if (entry.getKey().equalsIgnoreCase("Content-Type")) {
                    contentTypeExists = true;
                }

                ((HttpGet) get).setHeader(new ClonedHeader(entry.getKey(), entry.getValue()));
            }
        }

        if (!acceptHeaderExists) {
            setAcceptHeader(get, AcceptHeaderType.ACCEPT_SF_WEB_AJAX_CONTENT_TYPE);
        }

        if (!contentTypeExists) {
            ((HttpGet) get).setHeader(new ClonedHeader("Content-Type", "application/x-www-form-urlencoded"));
        }
        // Runs last, so Accept-Language, X-Citrix-Device-ID, Citrix-TransactionId and the HTTPS
        // flag overwrite any caller values under those names.
        setCommonGetHeaders(get);
    }

    /**
     * The headers map is not used; only the common HEAD headers are set.
     */
    public static void setHeadHeaders(HttpHeadRequest head, Map<String, String> headers){
        setCommonHeadHeaders(head);
    }

    /**
     * Same flow as setGetHeaders, but headers must not be null here, since entrySet is called on
     * it without a check.
     */
    public static void setPostHeaders(HttpPostRequest post, Map<String, String> headers) {
        boolean acceptHeaderExists = false;
        boolean contentTypeExists = false;

        for(Map.Entry<String, String> entry : headers.entrySet()) {
            if(entry.getKey().equalsIgnoreCase("X-Citrix-IsUsingHTTPS"))
                continue;

            if (entry.getKey().equalsIgnoreCase("Accept")) {
                acceptHeaderExists = true;
            }

            if(entry.getKey().equalsIgnoreCase("Content-Type")) {
                contentTypeExists = true;
            }
            ((HttpPost) post).setHeader(new ClonedHeader(entry.getKey(), entry.getValue()));
        }

        if (!acceptHeaderExists) {
            setPostAcceptHeader(post, AcceptHeaderType.ACCEPT_SF_WEB_AJAX_CONTENT_TYPE);
        }

        if (!contentTypeExists) {
            ((HttpPost) post).setHeader(new ClonedHeader("Content-Type", "application/x-www-form-urlencoded"));
        }
        setCommonPostHeaders(post);
    }

    /**
     * Sets the common headers (language, device id, transaction id, HTTPS flag) on a GET request.
     */
    public static void setCommonGetHeaders(HttpGetRequest request) {
        ((HttpGet) request).setHeader(new ClonedHeader("Accept-Language", LocaleInfo.getLocaleTag()));
        ((HttpGet) request).setHeader(new ClonedHeader("X-Citrix-Device-ID", DeviceInfo.getDeviceId()));
        ((HttpGet) request).setHeader(new ClonedHeader("Citrix-TransactionId",DeviceInfo.getTransactionId()));
        // The flag is "Yes" only when URLUtil.isHttpsUrl accepts the request URI string; any other
        // URI gets "No".
        if(URLUtil.isHttpsUrl(((HttpGet) request).getURI().toString())) {
            ((HttpGet) request).setHeader(new ClonedHeader("X-Citrix-IsUsingHTTPS", "Yes"));
        } else {
            ((HttpGet) request).setHeader(new ClonedHeader("X-Citrix-IsUsingHTTPS", "No"));
        }
    }

    /**
     * Unlike the GET and POST variants, no Citrix-TransactionId is set for HEAD.
     */
    public static void setCommonHeadHeaders(HttpHeadRequest request){
        ((HttpHead) request).setHeader(new ClonedHeader("Accept-Language", LocaleInfo.getLocaleTag()));
        ((HttpHead) request).setHeader(new ClonedHeader("X-Citrix-Device-ID", DeviceInfo.getDeviceId()));
        if(URLUtil.isHttpsUrl(((HttpHead) request).getURI().toString())) {
            ((HttpHead) request).setHeader(new ClonedHeader("X-Citrix-IsUsingHTTPS", "Yes"));
        } else {
            ((HttpHead) request).setHeader(new ClonedHeader("X-Citrix-IsUsingHTTPS", "No"));
        }
    }

    public static void setCommonPostHeaders(HttpPostRequest request) {
        ((HttpPost) request).setHeader(new ClonedHeader("Accept-Language", LocaleInfo.getLocaleTag()));
        ((HttpPost) request).setHeader(new ClonedHeader("X-Citrix-Device-ID", DeviceInfo.getDeviceId()));
        ((HttpPost) request).setHeader(new ClonedHeader("Citrix-TransactionId",DeviceInfo.getTransactionId()));
        if(URLUtil.isHttpsUrl(((HttpPost) request).getURI().toString())) {
            ((HttpPost) request).setHeader(new ClonedHeader("X-Citrix-IsUsingHTTPS", "Yes"));
        } else {
            ((HttpPost) request).setHeader(new ClonedHeader("X-Citrix-IsUsingHTTPS", "No"));
        }
    }

    /**
     * The common headers are applied first, so a non-null transactionId replaces the one taken
     * from DeviceInfo. A null transactionId keeps that one.
     */
    public static void setPostHeadersWithTransactionId(HttpPostRequest request, String transactionId) {
        setCommonPostHeaders(request);
        if (transactionId != null) {
            ((HttpPost) request).setHeader(new ClonedHeader("Citrix-TransactionId", transactionId));
        }
    }

    /**
     * Replaces any Cookie header already on the request.
     */
    public static void setCookie(HttpGetRequest request, String cookie){
        ((HttpGet) request).setHeader(new ClonedHeader("Cookie", cookie ));
    }

    /**
     * The same customer id is sent under two header names.
     */
    public static void setCustomerId(HttpGetRequest get, String customerId) {
        ((HttpGet) get).setHeader(new ClonedHeader("X-XD-CustomerId",customerId));
        ((HttpGet) get).setHeader(new ClonedHeader("Citrix-CustomerId",customerId));
    }

    public static void setPostCustomerId(HttpPostRequest post, String customerId) {
        ((HttpPost) post).setHeader(new ClonedHeader("X-XD-CustomerId", customerId));
        ((HttpPost) post).setHeader(new ClonedHeader("Citrix-CustomerId", customerId));
    }

    /**
     * This function adds headers(clipboard, download, printing) needed for CW specific operations.
     */
    public static void setCwaCapabilities(HttpPostRequest post, boolean clipboardEnabled, boolean enableProxyTraffic, boolean uploadSupport) {

        // The header is built only when clipboardEnabled is true; the proxy and upload flags are
        // ignored otherwise. For example, clipboard true, proxy false and upload true give the
        // five base capabilities followed by ",upload_v1". With clipboard false, no
        // X-Citrix-CWA-Caps header is set.
        String cwaCaps = null;
        //Add Clipboard capability.
        if(clipboardEnabled) {
            cwaCaps = "clipboard_v1,toolbar_v1,watermark_v1,download_v1,printing_v1";
        }
        //Add proxy traffic capability
        if(cwaCaps != null && enableProxyTraffic) {
            cwaCaps += ",proxytraffic_v1";
        }
        //Add Upload capability.
        if(cwaCaps != null && uploadSupport) {
            cwaCaps += ",upload_v1";
        }
        if(cwaCaps != null) {
            ((HttpPost) post).setHeader(new ClonedHeader("X-Citrix-CWA-Caps",cwaCaps));
        }
    }

    /**
     * Selects the header that createAcceptHeader produces. Values without a case there yield null,
     * and the setters then add nothing.
     */
    public enum AcceptHeaderType{
        ACCEPT_ALL,
        ACCEPT_ACCOUNTS_CONTENT_TYPE,
        ACCEPT_DISCOVERY_CONTENT_TYPE,
        ACCEPT_PNA_CONFIG_CONTENT_TYPE,
        ACCEPT_ENDPOINT_CONTENT_TYPE,
        ACCEPT_RESOURCE_CONTENT_TYPE,
        ACCEPT_PNA_RESOURCE_CONTENT_TYPE,
        ACCEPT_SF_IMAGE_CONTENT_TYPE,
        ACCEPT_SF_ICA_CONTENT_TYPE,
        ACCEPT_PNA_ICA_CONTENT_TYPE,
        ACCEPT_SF_WEB_HTML_CONTENT_TYPE,
        ACCEPT_SF_WEB_MANIFEST_CONTENT_TYPE,
        ACCEPT_SF_WEB_AJAX_CONTENT_TYPE,
        ACCEPT_SF_WEB_CONFIG_CONTENT_TYPE,
        ACCEPT_SF_WEB_USER_NAME_CONTENT_TYPE,
        ACCEPT_DEMO_REGISTRATION_CONTENT_TYPE,
        ACCEPT_SF_SUBSCRIPTIONRESULT_CONFLICT_CONTENT_TYPE,
        CONTENT_TYPE_SF_SUBSCRIPTION_UPDATE,
        EXPECT_SF_SUBSCRIPTION,
        CONNECTION_SUBSCRIPTION_KEEP_ALIVE,
        AUTHORIZATION_SF_AUTH_TYPE,
        ACCEPT_ACTIVESESSIONLIST_CONTENT_TYPE,
        CONTENT_TYPE_ACTIVESESSIONLIST_UPDATE,
        AUTHORIZATION_SESSION_LIST_AUTH_TYPE,
        GZIP_DEFLATE_ENCODING,
        ACCEPT_CASTICKET_CONTENT_TYPE,
        ACCEPT_EVENTHUB_CONTENT_TYPE,
        ACCEPT_TOKEN_VALIDATE_CONTENT_TYPE,
        ACCEPT_JSON_CONTENT_TYPE,
        ACCEPT_XML_CONTENT_TYPE,
        ACCEPT_JWT_CONTENT_TYPE
    }
}
