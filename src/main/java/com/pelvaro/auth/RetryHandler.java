package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

/**
 * Handles the retry of an HTTP request, and configures the HttpClient as appropriate
 * (e.g. header, URL).
 */
public interface RetryHandler {

    /**
     * Asks the RetryHandler if a request (represented by the given response) should be retried.
     * @param response the response received from the server. Can be null (e.g. for connection exceptions)
     * @param exception any exception that was received from the server. Can be null.
     * @return true if the request represented by the response should be retried
     * @throws AuthManException if the retry cannot be handled
     */
    public boolean shouldRetry(HttpResponse response, IOException exception) throws AuthManException;

    /**
     * Called after shouldRetry to make any preparation for the retry.
     * @throws AuthManException
     */
    public void prepare() throws AuthManException;

    /**
     * Creates a new HttpRequest instance for submission to the Server, as a retry of a
     * previously failed request.
     * @return the new request instance
     */
    public HttpRequestBase createRequest();

    /**
     * Creates the HttpContext for that request / retry.
     * @return the new context
     */
    public HttpContext createContext() throws AuthManException;

    /**
     * Creates a new HttpClient instance for submission tot he Server, as in the above method.
     * @return the new client instance
     * @throws AuthManException if the client cannot be created
     */
    public HttpClient getHttpClient() throws AuthManException;
}
