/*
 * Serves intercepted client sockets as HTTP server connections, handling each one on a worker from
 * a shared static pool. The constructor builds a single HttpService whose catch-all handler and
 * reuse strategy are shared by every connection. handleConnection binds each socket and submits a
 * ServerConnectionWorker, passing it a per-connection HttpContext. Handler and worker exchange
 * state through that context's attributes, such as "wrappedSocket", "keepalive" and "mitmsocket".
 * An SSL failure can set a global network-blocked flag, and once it is set handleConnection closes
 * every later socket straight away.
 */
package com.pelvaro.mvpn.mitm2;

import android.content.Context;
import android.net.TrafficStats;

import app.mitm.NetworkErrorHandler;
import gateway.ProxyManager;
import clientcert.MvpnLogger;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;

public class MitmHttpServer
{
    private static final String TAG = "MVPN-MITM-HttpServer";
    private static final String AUTH_TYPE_AG = "AG";

    private static MvpnLogger log = MvpnLogger.getInstance();

    /**
     * Static, so all server instances share this pool and its limit of 40 passed to ThreadPools.
     */
    private static ExecutorService executor = ThreadPools.newThreadPool(40);

    private final HttpParams params;
    private final String authType;

    private Context context;

    /**
     * Built once in the constructor and handed to every worker, so its params and handler registry
     * apply to all connections.
     */
    HttpService httpService;

    private MitmSocketFactory connectionFactory;

    private boolean modeSwitching;

    public MitmHttpServer(Context context, String authType, boolean modeswitching, MitmSocketFactory connectionFactory)
    {
        this.modeSwitching = modeswitching;

        this.params = createHttpParams();

        HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();

        ConnectionReuseStrategy connectionReuseStrategy = createConnectionReuseStrategy();

        // The "*" pattern matches every request URI, so one HttpsHandler gets all requests and
        // shares the reuse strategy with the HttpService.
        reqistry.register("*", new HttpsHandler(connectionReuseStrategy, authType, context, connectionFactory));

        BasicHttpProcessor processor = createHttpProcessor();

        this.context = context;

        httpService = new HttpService(processor, connectionReuseStrategy, new DefaultHttpResponseFactory());

        httpService.setParams(params);
        httpService.setHandlerResolver(reqistry);

        this.connectionFactory = connectionFactory;
        this.authType = authType;
    }

    public void handleConnection(byte[] buff, int len, Socket socket) throws IOException
    {
        // The socket is closed here and the connection is dropped without binding or a worker.
        if (LogUtil.isNetworkBlocked())
        {
            socket.close();
            return;
        }

        if (buff != null)
        {
            // From here on the PrebufferedSocket built from buff and len stands in for the
            // original socket. It is bound, stored as "mitmsocket" and later closed in its place.
            socket = new PrebufferedSocket(socket, buff, len);
        }

        DefaultHttpServerConnection connection = new DefaultHttpServerConnection();

        connection.bind(socket, params);

        // Each connection gets a fresh context with no parent, so attributes such as
        // "wrappedSocket" and "keepalive" never leak between connections.
        HttpContext context = new BasicHttpContext(null);

        context.setAttribute("mitmsocket", socket);

        context.setAttribute("modeSwitching", modeSwitching);

        ServerConnectionWorker task = new ServerConnectionWorker(this.httpService, context, connection, socket);

        executor.submit(task);
    }

    protected ConnectionReuseStrategy createConnectionReuseStrategy()
    {
        return new DefaultConnectionReuseStrategy();
    }

    protected HttpParams createHttpParams()
    {
        HttpParams params = new BasicHttpParams();

        // Worked values: reads time out after 30000 ms (30 s), buffers are 8 * 1024 = 8192 bytes,
        // the stale check is off and Nagle's algorithm is disabled.
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                .setIntParameter(CoreConnectionPNames.SO_LINGER, -1);
        return params;
    }

    protected BasicHttpProcessor createHttpProcessor()
    {
        // No interceptors are added, so requests and responses pass through unchanged unless a
        // subclass overrides this.
        BasicHttpProcessor processor = new BasicHttpProcessor();

        return processor;
    }

    /**
     * Inner class, so it can use the outer server's context, authType and connectionFactory when
     * replacing upstream sockets.
     */
    public class ServerConnectionWorker extends ConnectionTask<Object>
    {
        private final HttpService service;
        private final HttpServerConnection connection;
        private final Socket socket;
        private final HttpContext context;

        public ServerConnectionWorker(final HttpService httpservice, final HttpContext context, final HttpServerConnection conn, Socket socket)
        {
            super();

            this.service = httpservice;
            this.connection = conn;
            this.socket = socket;
            this.context = context;
        }

        @Override
        public Object call() throws Exception
        {
            serveConnection();

            return null;
        }

        /**
         * Returns true only when a new upstream socket was created, stored and bound. It returns
         * false both when the current socket already matches authType and when any step fails.
         */
        public boolean tryConnect(HttpContext context, String hostname, int port, String authType)
        {
            MitmSocket wrappedSocket = (MitmSocket) context.getAttribute("wrappedSocket");

            if (!(wrappedSocket.isAuthType(authType)))
            {
                MitmSocket currentSocket = (MitmSocket) context.getAttribute("wrappedSocket");
                // The old socket is invalidated and its target closed before the new one is made.
                // A failed close is ignored so the replacement still goes ahead.
                currentSocket.invalidate();

                try
                {
                    currentSocket.closeTarget();
                }
                catch (IOException ignore)
                {

                }

                try
                {
                    MitmSocket newSocket;

                    try
                    {
                        newSocket = connectionFactory.createSocket(authType, hostname, port, context);
                    }
                    catch (SSLException e)
                    {
                        log.logError(TAG, hostname + " throws SSLException:" + e.getLocalizedMessage());
                        // Logged with the hostname, then rethrown so the outer SSLException branch
                        // below decides whether to block the network.
                        throw e;
                    }

                    // Stored before binding, so any later read of the context sees the new socket
                    // even if binding throws.
                    context.setAttribute("wrappedSocket", newSocket);

                    newSocket.bindClientSocket((Socket) context.getAttribute("mitmsocket"));

                    return true;
                }
                catch (UnknownHostException e)
                {
                    log.logErrorWithThrowable(TAG, e.getLocalizedMessage(), e);
                    return false;
                }
                catch (SSLException e)
                {
                    // handleSslError is told whether the requested auth type is AG. If it returns
                    // false and this server itself runs as AG, the global flag is set and
                    // handleConnection drops all new sockets.
                    boolean declareBR = NetworkErrorHandler.handleSslError(MitmHttpServer.this.context, AUTH_TYPE_AG.equals(authType), e);

                    if (!declareBR && AUTH_TYPE_AG.equals(MitmHttpServer.this.authType))
                    {
                        log.logDebug(TAG, "network will be blocked");

                        LogUtil.setNetworkBlocked(true);
                    }
                    return false;
                }
                catch (IOException e)
                {
                    // Logged only. Control falls through to the final return false.
                    log.logErrorWithThrowable(TAG, e.getLocalizedMessage(), e);
                }
            }
            return false;
        }

        public void serveConnection()
        {
            // Publishes the worker in the context so code holding only the context can reach it.
            this.context.setAttribute("worker", this);

            // Tags this thread's socket traffic with its thread id, cast to int, for TrafficStats
            // accounting.
            TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());

            try
            {
                // Thread.interrupted() clears the flag, so an interrupt from the pool ends the
                // loop after the current request.
                while (!Thread.interrupted())
                {
                    // Captured before the request, so a socket that the handler swaps in during
                    // handleRequest is not the one rebound or closed in this pass. The finally
                    // block rereads the attribute.
                    MitmSocket wrappedSocket = (MitmSocket) this.context.getAttribute("wrappedSocket");

                    this.service.handleRequest(this.connection, this.context);

                    if (wrappedSocket != null)
                    {
                        wrappedSocket.bindClientSocket(socket);
                    }

                    Boolean keepalive = (Boolean) this.context.getAttribute("keepalive");

                    // Only an explicit Boolean.TRUE keeps the loop going. A missing or false
                    // "keepalive" closes the target and the client connection.
                    if (!Boolean.TRUE.equals(keepalive))
                    {
                        if (wrappedSocket != null)
                        {
                            wrappedSocket.closeTarget();
                        }

                        this.connection.close();
                        break;
                    }
                    else
                    {
                        log.logDebug(TAG, "Connection kept alive...");
                    }
                }
            }
            catch (GatewayException e)
            {
                // Gateway failures are passed to ProxyManager with the app context, and the
                // connection then ends through finally.
                ProxyManager.getInstance().handleGatewayError(e.getDetail(), MitmHttpServer.this.context);
            }
            catch (SSLException e)
            {
                MitmSocket wrappedSocket = (MitmSocket) this.context.getAttribute("wrappedSocket");

                // The AG decision comes from the current upstream socket when there is one,
                // otherwise from the server's own authType.
                boolean declareBR = NetworkErrorHandler.handleSslError(MitmHttpServer.this.context, wrappedSocket != null ? wrappedSocket.isAuthType(AUTH_TYPE_AG) : AUTH_TYPE_AG.equals(MitmHttpServer.this.authType), e);

                if (!declareBR && AUTH_TYPE_AG.equals(MitmHttpServer.this.authType))
                {
                    log.logDebug(TAG, "Network will be blocked");

                    LogUtil.setNetworkBlocked(true);
                }
            }
            catch (IOException e)
            {
                log.logErrorWithThrowable(TAG, "Unexpected: " + e.getLocalizedMessage(), e);

            }
            catch (HttpException e)
            {
                log.logErrorWithThrowable(TAG, "Unexpected: " + e.getLocalizedMessage(), e);
            }
            catch (Exception e)
            {
                log.logErrorWithThrowable(TAG, "Unexpected: " + e.getLocalizedMessage(), e);
            }
            finally
            {
                // Runs on every exit path. It shuts down the client connection and then whichever
                // upstream socket is current, logging but otherwise ignoring errors from either
                // step.
                log.logDebug(TAG, "httpClose " + this.socket.toString());

                try
                {
                    this.connection.shutdown();
                }
                catch (IOException ignore)
                {
                    log.logErrorWithThrowable(TAG, ignore.getLocalizedMessage(), ignore);
                }

                MitmSocket wrappedSocket = (MitmSocket) this.context.getAttribute("wrappedSocket");

                if (wrappedSocket != null)
                {
                    try
                    {
                        wrappedSocket.shutdownTarget();
                    }
                    catch (IOException ignore)
                    {
                        log.logErrorWithThrowable(TAG, ignore.getLocalizedMessage(), ignore);
                    }
                }
            }
        }
    }
}
