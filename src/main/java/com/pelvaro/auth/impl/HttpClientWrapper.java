package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;

import javax.net.ssl.KeyManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * A wrapper that captures the actual HTTP client created by the
 * {@link com.pelvaro.auth.AuthEnvironment#createHttpClient AuthEnvironment.createHttpClient}
 * SDK call. This allows our implementation to inspect exceptions thrown when
 * making connections to detect when errors may be due to client certificate
 * authentication, and to translate proxy error responses.
 */
public class HttpClientWrapper implements org.apache.http.client.HttpClient {

    /**
     * Constructor for use by AuthEnvironment.createHttpClient implementations after
     * creating an HTTP client for use.
     * @param wrappedClient The client instance.
     * @param keyManager The KeyManager that will be used by the client instance.
     */
    public HttpClientWrapper(HttpClient wrappedClient, KeyManager keyManager) {
        // keyManager may be null when no client certificate is configured.
        this.delegate = wrappedClient;
        this.keyManager = keyManager;
    }

    /**
     * Executes an HttpRequest using a client obtained from the RequestClientProvider
     * implementation.
     * @param provider The RequestClientProvider that provides the client to be used.
     * @param request The HttpRequest to execute.
     * @param serverName The server name reported when a network error occurs.
     * @return The HttpResponse for the executed request.
     * @throws AuthManException if an error occurs.
     */
    public static HttpResponse executeWithProvider(
            RequestClientProvider provider,
            HttpRequestBase request,
            String serverName) throws AuthManException {

        // The provider supplies both the client and the per-request context for this request.
        HttpClientWrapper client = provider.prepareClient(request);
        HttpContext context = provider.createContext(request);

        return client.executeRequest(request, context, serverName);
    }

    /**
     * Executes a request and translates both network communication errors and
     * HTTP error status responses that indicate a proxy failure to
     * AuthManExceptions.
     * @param request The HttpRequest to execute.
     * @param context The HttpContext to execute the request in.
     * @param serverName The server name reported when a network error occurs.
     * @return A successful HttpResponse (with a status code that doesn't indicate
     * a proxy failure, otherwise throws an exception).
     * @throws AuthManException
     */
    public HttpResponse executeRequest(HttpRequestBase request, HttpContext context, String serverName) throws AuthManException {

        // Unlike the plain execute overloads, this wraps IOException and checks for proxy error
        // statuses.
        HttpResponse response;
        try {
            response = this.execute(request, context);
        } catch (IOException e) {
            AuthUtils.logFormattedInfo("HttpClientWrapper executeRequest caught %s", e);
            // Pass in whether a client certificate was used.
            throw AuthManException.networkIOError(e, this.getKeyManager() != null, serverName);
        }

        int statusCode = response.getStatusLine().getStatusCode();
        if (AuthHttpUtils.isProxyErrorStatus(statusCode)) {
            AuthUtils.logTrace("HttpClientWrapper executeRequest detected proxy error.");
            // The entity is consumed before throwing so the connection is released back to the
            // manager.
            AuthHttpUtils.consumeEntity(response);
            throw AuthManException.httpProxyError(request, statusCode);
        }

        return response;
    }

    /**
     * Returns the KeyManager instance associated with the client (or null) if no
     * custom KeyManager was specified when creating the client.
     * @return KeyManager associated with client or null if created without custom
     * KeyManager.
     */
    public KeyManager getKeyManager() {
        return this.keyManager;
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        // The execute overloads pass straight through, with no error translation; use
        // executeRequest to get AuthManException handling.
        return this.delegate.execute(request);
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return this.delegate.getConnectionManager();
    }

    @Override
    public HttpParams getParams() {
        return this.delegate.getParams();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        return this.delegate.execute(request, context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request)
            throws IOException, ClientProtocolException {
        return this.delegate.execute(target, request);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request,
            HttpContext context) throws IOException, ClientProtocolException {
        return this.delegate.execute(target, request, context);
    }

    @Override
    public <T> T execute(HttpUriRequest request,
            ResponseHandler<? extends T> responseHandler) throws IOException,
            ClientProtocolException {
        return this.delegate.execute(request, responseHandler);
    }

    @Override
    public <T> T execute(HttpUriRequest request,
            ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        return this.delegate.execute(request, responseHandler, context);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler) throws IOException,
            ClientProtocolException {
        return this.delegate.execute(target, request, responseHandler);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        return this.delegate.execute(target, request, responseHandler, context);
    }

    /** The underlying HttpClient implementation that handles requests made through
     * this wrapper. */
    private final HttpClient delegate;

    /** KeyManager associated with the underlying HttpClient instance or null if
     * no custom KeyManager was provided for the client. */
    private final KeyManager keyManager;
}
