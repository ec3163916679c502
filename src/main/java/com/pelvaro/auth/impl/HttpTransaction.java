/*
 * Holds one HTTP request and the status, headers and body of its last response, reused across a
 * sequence of exchanges. Callers reset it, set a request, then set headers, content type or body
 * on that request, and execute; the setters act on the current request, so they must follow
 * setRequest. executeAndReceive sends through HttpClientWrapper, reads the whole entity into
 * memory and consumes the entity afterwards, and the getters then serve that stored response until
 * the next reset.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpTransaction {

    private RequestClientProvider context;

    private HttpRequestBase request;
    private Header[] headers;
    private int statusCode;
    private byte[] body;

    public HttpTransaction(RequestClientProvider context)
    {
        this.context = context;
    }

    public void setRequestHeaders(Header[] headers)
    {
        AuthHttpUtils.setHeaderArray(request, headers);
    }
    
    public boolean hasContentType(String contentType)
    {
        return AuthHttpUtils.contentTypeMatches(getHeader("Content-Type"), contentType);
    }

    public Header[] getHeaders()
    {
        return headers;
    }

    public String getRequestUrl()
    {
        return request == null ? null : request.getURI().toString();
    }

    public byte[] getBody()
    {
        return body;
    }

    public String getHeader(String name)
    {
        return getHeaderOrDefault(name, "");
    }

    /**
     * Matches names case-insensitively and returns the first match, e.g. content-type finds
     * Content-Type.
     */
    public String getHeaderOrDefault(String name, String defaultValue) {
        for (Header header : headers) {
            if (name.equalsIgnoreCase(header.getName()))
                return header.getValue();
        }

        return defaultValue;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * Throws when no body was stored, as after executeAndReceive(true) or a response without an
     * entity.
     */
    public String getBodyAsString() throws AuthManException {
        if (null == body) {
            throw AuthManException.protocolError("Could not decode a UTF8 response from the server - No message body!");
        }
        try {
            return new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw AuthManException.protocolError("Could not decode a UTF8 response from the server");
        }
    }

    /**
     * Clears both request and response state so values from an earlier exchange cannot be read as
     * the next one's.
     */
    public void reset() {
        request = null;
        this.statusCode = 0;
        this.headers = null;
        this.body = null;
    }

    public void execute() throws AuthManException
    {
        executeAndReceive(false);
    }

    /**
     * With returnBodyToNull true the entity is not read and body stays null, but the entity is
     * still consumed in finally; an IOException while reading becomes a network entity read error.
     */
    public void executeAndReceive(boolean returnBodyToNull) throws AuthManException
    {
        HttpResponse response = HttpClientWrapper.executeWithProvider(context, request, "During HttpTransaction.sendAndReceive");
        this.statusCode = response.getStatusLine().getStatusCode();
        this.headers = response.getAllHeaders();

        try {
            if(returnBodyToNull) {
                body = null;
            }
            else {
                HttpEntity entity = response.getEntity();
                body = entity != null ? IOUtils.toByteArray(entity.getContent()) : null;
            }
        } catch (IOException e) {
            throw AuthManException.networkEntityReadError(e, "During HttpTransaction.sendAndReceive");
        } finally {
            AuthHttpUtils.consumeEntity(response);
        }
    }

    public void setAcceptHeader(String accept) {
        request.setHeader("Accept", accept);
    }

    public void setContentType(String contentType)
    {
        request.setHeader("Content-Type", contentType);
    }

    /**
     * Only HttpPost requests take the entity; for any other request type it is ignored.
     */
    public void setBody(HttpEntity body) {
        if (request instanceof HttpPost) {
            HttpPost post = (HttpPost)request;
            post.setEntity(body);
        }
    }

    public void setRequest(HttpRequestBase request) {
        this.request = request;
    }
}
