package app.http;

import com.pelvaro.mvpn.exception.HttpParseException;

/**
 * Data pojo for processing HTTP messages
 * */

public class HttpMessage {

    private HttpHeaders requestHeaders;
    private HttpHeaders responseHeaders;
    private boolean chunked = false;
    private boolean connectionClose= false;
    private ResponseStatusLine statusLine;
    private RequestLine requestLine;
    private final StringBuilder requestLog = new StringBuilder();
    private final StringBuilder responseLog= new StringBuilder();
    private byte[] body;

    

    public void setRequestHeaders(HttpHeaders requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public void appendRequestLog(String requestLog) {
        this.requestLog.append(requestLog).append("\r\n");
    }

    public void setConnectionClose(boolean connectionClose) {
        this.connectionClose = connectionClose;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public boolean isConnectionClose() {
        return connectionClose;
    }

    public RequestLine getRequestLine() {
        return requestLine;
    }

    public void setResponseHeaders(HttpHeaders responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public void appendResponseLog(String responseLog) {
        this.responseLog.append(responseLog).append("\r\n");
    }

    public void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    public void parseRequestLine(String requestLine) throws HttpParseException {
        this.requestLine = new RequestLine(requestLine);
    }

    public byte[] getBody() {
        return body;
    }

    public HttpHeaders getRequestHeaders() {
        return requestHeaders;
    }
    public void parseStatusLine(String statusLine) throws HttpParseException {
        this.statusLine = new ResponseStatusLine(statusLine);
    }

    public String getRequestLog() {
        return this.requestLog.toString();
    }

    public HttpHeaders getResponseHeaders() {
        return responseHeaders;
    }

    public String getResponseLog() {
        return this.responseLog.toString();
    }

    public ResponseStatusLine getStatusLine() {
        return statusLine;
    }

    public boolean isChunked() {
        return chunked;
    }

    
}
