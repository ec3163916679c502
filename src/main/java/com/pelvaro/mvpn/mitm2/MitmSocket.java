package com.pelvaro.mvpn.mitm2;

import android.content.Context;

import gateway.ProxyManager;
import mitm.RequestRewriter;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * The upstream side of one intercepted client connection: a connection to the target (directly,
 * or to the gateway) of one auth type, with the rewriter that turns the client's request into
 * the one that target expects.
 */
public class MitmSocket {
    private final String authType;
    private final Socket target;
    private final RequestRewriter rewriter;
    private final DefaultHttpClientConnection connection = new DefaultHttpClientConnection();
    private final Context context;
    private Socket clientSocket;
    private volatile boolean valid = true;

    public MitmSocket(String authType, Socket target, RequestRewriter rewriter, Context context) throws IOException {
        this.authType = authType;
        this.target = target;
        this.rewriter = rewriter;
        this.context = context;
        connection.bind(target, new BasicHttpParams());
    }

    public boolean isAuthType(String type) {
        return authType.equals(type);
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
    }

    /** Ties this upstream to the client connection it serves. */
    public void bindClientSocket(Socket socket) {
        clientSocket = socket;
    }

    public HttpRequest prepareRequest(HttpRequest request, String scheme, String host, String port,
                                      ProxyManager proxyManager, HttpContext httpContext) {
        return rewriter.rewrite(request, scheme, host, port, proxyManager, httpContext);
    }

    /** Sends the request to the target and reads its response (the body stays on the connection). */
    public HttpResponse execute(HttpRequest request, HttpProcessor processor, HttpContext httpContext)
            throws IOException, HttpException {
        HttpRequestExecutor executor = new HttpRequestExecutor();
        executor.preProcess(request, processor, httpContext);
        HttpResponse response = executor.execute(request, connection, httpContext);
        executor.postProcess(response, processor, httpContext);
        return response;
    }

    public void closeTarget() throws IOException {
        connection.close();
    }

    public void shutdownTarget() throws IOException {
        connection.shutdown();
    }

    /** Closes both sides: the target and the client connection. */
    public void close() throws IOException {
        shutdownTarget();
        if (clientSocket != null) {
            clientSocket.close();
        }
    }
}
