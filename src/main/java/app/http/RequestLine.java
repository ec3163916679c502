package app.http;

import com.pelvaro.mvpn.exception.HttpParseException;
import com.pelvaro.mvpn.mitm.MitmLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestLine {

    private static final MitmLogger logger = MitmLogger.getInstance();
    private String method;
    private String requestUri;
    private String version;
    private String scheme;
    private String userInfo;
    private String host;
    private String query;
    private String fragment;

    private final List<String> validMethods = new ArrayList<>(Arrays.asList("CONNECT", "GET", "HEAD", "OPTIONS", "TRACE",
                                                               "DELETE", "PATCH", "POST", "PUT"));

    private int port = -1;
    private String path="/";

    public RequestLine(String requestLine) throws HttpParseException {

        if(requestLine==null || requestLine.isEmpty())
        {
            throw new HttpParseException("Request line is empty or null.");
        }

        int mSeparator = requestLine.indexOf(" ");

        if(mSeparator>-1)
        {
            setMethod(requestLine.substring(0,mSeparator));
        }
        else
        {
            logger.logError("MITMv2-RequestLine","HTTP method not found in request line: ", requestLine);
            throw new HttpParseException("HTTP method not found in request line.");
        }
        int vSeparator = requestLine.lastIndexOf("HTTP/");
        if(vSeparator>-1)
        {
            setVersion(requestLine.substring(vSeparator));
        }
        else
        {
            logger.logError("MITMv2-RequestLine","HTTP version not found in request line", requestLine);
            throw new HttpParseException("HTTP version not found in request line.");
        }

        setRequestUri(requestLine.substring(mSeparator,vSeparator).trim());
        dispatchTarget(method, requestUri);
    }

    public static String decodeUri(String uri)
    {
        // Keep decoding while '%' remains, to undo repeated encoding
        if(uri != null && (!uri.isEmpty())) {
            while(uri.contains("%")) {
                try
                {
                    uri= URLDecoder.decode(uri, StandardCharsets.UTF_8.name());
                }
                catch (UnsupportedEncodingException e)
                {
                    logger.logError("MITMv2-RequestLine","Failed to decoded URI segment: '", uri + "'. Exception msg: " + e.getMessage());
                }
                catch (IllegalArgumentException e)
                {
                    //The URI Did not represent a valid '%'-encoded octent
                    //URI encode it and decode it again
                    try
                    {
                        uri = URLEncoder.encode(uri,StandardCharsets.UTF_8.name());
                        uri = URLDecoder.decode(uri, StandardCharsets.UTF_8.name());
                        break;
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                        logger.logError("MITMv2-RequestLine","Failed to decoded URI segment: '", uri + "'. Exception msg: " + e.getMessage());
                    }

                }
            }
        }
        return uri;
    }



    private void dispatchTarget(String method, String requestTarget) throws HttpParseException {
        if("CONNECT".equals(method)) {
            parseAuthority(requestTarget);
        } else if("OPTIONS".equals(method)) {
            parseOptionsTarget(requestTarget);
        } else {
            if(detectScheme(requestTarget) != null) {
                parseAbsoluteUri(requestTarget);
            }
            else {
                parseAbsolutePath(requestTarget);
            }
        }
    }

    private String detectScheme(String requestTarget) {
        //Optimistic evaluation
        if(!requestTarget.startsWith("/")) {
            if(requestTarget.startsWith(":")) {
                return ":";
            } else if(requestTarget.startsWith("http") || requestTarget.startsWith("https")) {
                int x = requestTarget.indexOf("://");
                if(x > -1) {
                    x += 3;
                } else {
                    x = requestTarget.indexOf(":");
                    if(x > -1) {
                        x += 1;
                    } else {
                        return null;
                    }
                }
                return requestTarget.substring(0,x);
            }
        }

        return null;
    }


    private void parseAbsolutePath(String absolutePath) throws HttpParseException {
        if(null == absolutePath || !absolutePath.startsWith("/")) {
            logger.logError("MITMv2-RequestLine","Invalid absolutePath: ",absolutePath);
            throw new HttpParseException("Invalid absolutePath.");
        }
        if(absolutePath.length() == 1 && absolutePath.equals("/")) {
            this.path = absolutePath;
            return;
        }
        int x = absolutePath.indexOf("#");
        if(x > -1) {
            fragment = decodeUri(absolutePath.substring(x + 1));
            if(x > 0) {
                absolutePath = absolutePath.substring(0,x);
            }
        }
        x = absolutePath.indexOf("?");
        if(x > -1) {
            query = decodeUri(absolutePath.substring(x + 1));
            if(x > 0) {
                absolutePath = absolutePath.substring(0,x);
            }
        }
        this.path = decodeUri(absolutePath);
    }

    private void parseAbsoluteUri(String absoluteUri) throws HttpParseException {
        if(null == absoluteUri) {
            logger.logError("MITMv2-RequestLine","Invalid absoluteURI in request target: ",absoluteUri);
            throw new HttpParseException("Invalid AbsoluteURI in request target.");
        }

        setScheme(detectScheme(absoluteUri));

        if(this.scheme == null) {
            throw new HttpParseException("Scheme expected in Absolute URI.");
        }
        String hostInfo = absoluteUri.substring(this.scheme.length());
        //Check if there is absolute path
        int x = hostInfo.indexOf("/");
        if(x > -1) {
            parseAbsolutePath(hostInfo.substring(x));
            if(x == 0) {
                return;
            }
            hostInfo = hostInfo.substring(0,x);
        }

        x = hostInfo.indexOf("@");
        if(x > -1) {
            this.userInfo = hostInfo.substring(0,x + 1);
            if(hostInfo.length() > x) {
                hostInfo = hostInfo.substring(x + 1); //Final part
            }
        }
        x = hostInfo.indexOf(":");
        if(x > -1) {
            parsePort(hostInfo,x);
            hostInfo = hostInfo.substring(0,x);
        }
        this.host=hostInfo;
    }

    private void parseOptionsTarget(String requestTarget) throws HttpParseException {
        if(!requestUri.equals("*")) {
            parseAbsoluteUri(requestTarget);
        } else {
            this.path = requestTarget;
            logger.logDebug("MITMv2-RequestLine","Processed asterisk form.", null);
        }
    }

    private void parseAuthority(String authority) throws HttpParseException {
        if(null == authority) {
            logger.logError("MITMv2-RequestLine","Invalid AbsoluteURI in request target: ",authority);
            throw new HttpParseException("Invalid AbsoluteURI in request target");
        }

        if(detectScheme(authority) != null) {
            throw new HttpParseException("Scheme not expected in authority request URI." );
        }

        //Check if there is absolute path
        int x = authority.indexOf("/");
        if(x > -1) {
            parseAbsolutePath(authority.substring(x));
            if(x == 0) {
                return;
            }
            authority = authority.substring(0,x);
        }

        if(authority.indexOf("@") > -1) {
            throw new HttpParseException("User info not expected in authority request URI." );
        }

        x = authority.indexOf(":");
        if(x > -1) {
            parsePort(authority,x);
            authority = authority.substring(0,x);
        }
        this.host = authority;
    }


    private void setVersion(String version) throws HttpParseException{
        if(version==null || (!version.startsWith("HTTP/")))
        {
            throw new HttpParseException("Invalid HTTP version: " + version);
        }
        this.version = version;

    }
    private void setMethod(String method) throws HttpParseException
    {
        if(method==null || method.isEmpty() || (!isValidMethod(method)))
        {
            logger.logError("MITMv2-RequestLine","Request method is not supported or is not valid: ",method);
            throw new HttpParseException("Request method is not supported or is not valid.");
        }
        this.method = method.toUpperCase();

    }
    private void setRequestUri(String requestUri) throws HttpParseException
    {
        if(requestUri==null || requestUri.isEmpty())
        {
            throw new HttpParseException("Request-URI is null or empty.");
        }
        this.requestUri = requestUri;
    }

    public String getFragment() {
        return fragment;
    }

    public void parsePort(String portSegment, int portPosition)
    {
        /*
        * Validate port format
        * */
        if(portSegment.length() > portPosition + 1)
        {
            /*
            * Advance to the next after colon
            *
            * */
            portPosition= portPosition+1;
            try
            {
                this.port = Integer.parseInt(portSegment.substring(portPosition));
                if(port >65535 || port <0) {
                    port = -1;
                }
            }
            catch (NumberFormatException e)
            {
                logger.logDebug("MITMv2-RequestLine","Ignoring invalid port.", null);
            }
        }
    }

    public String getHost() {
        return host;
    }

    public String getMethod()
    {
        return method;
    }

    public boolean isValidMethod(String method)
    {
        if(method==null)
        {
            return false;
        }
        return (validMethods.contains(method.toUpperCase()));
    }

    public String getPath() {
        return path;
    }

    public int getPort() {
        return port;
    }

    public String getQuery() {
        return query;
    }

    public String formatLine() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(method);
        stringBuilder.append(" ").append(requestUri);
        stringBuilder.append(" ").append(version);
        return stringBuilder.toString();
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
