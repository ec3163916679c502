/*
 * Serves each request intercepted on a client connection by forwarding it over an outbound
 * MitmSocket and copying the target's answer back into the client response. handle validates and
 * cleans the request, finds or creates the outbound socket, resolves the target URI and has the
 * socket prepare an outgoing request. It then sends that request through sendTargetRequest,
 * resending while the target returns a PKOp challenge header. When a Location header carries a
 * SID, it adds an ACNODEID cookie, and it records whether to keep the connection alive. State is
 * shared through HttpContext attributes ("wrappedSocket", "remoteHost", "remotePort",
 * "modeSwitching", "worker", "keepalive") that MitmHttpServer's worker also reads and writes.
 */
package com.pelvaro.mvpn.mitm2;

import android.content.Context;
import android.text.TextUtils;

import app.connectivity.ConnectivityChecker;
import app.mitm.HttpDebugLogger;
import gateway.ProxyManager;
import clientcert.MvpnLogger;
import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import mitm.UriUtils;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class HttpsHandler extends AbstractMitmHandler implements HttpRequestHandler
{
    private static final String TAG = "MVPN-MITM-HttpsHandler";
    private static final int DEFAULT_HTTPS_PORT = 443;
    /**
     * Auth type handed to tryConnect when a Kerberos failure makes the request fall back to the
     * gateway connection.
     */
    private static final String AUTH_TYPE_AG = "AG";
    /**
     * Auth type handed to tryConnect when a client-certificate failure makes the request reconnect
     * straight to the remote host.
     */
    private static final String AUTH_TYPE_DIRECT = "direct";

    private static MvpnLogger log = MvpnLogger.getInstance();

    /**
     * The same instance MitmHttpServer gives its HttpService; after each request it decides the
     * "keepalive" attribute that the worker loop reads.
     */
    private final ConnectionReuseStrategy connectionReuseStrategy;
    private MitmSocketFactory socketFactory;
    /**
     * MitmHttpServer passes its authType as this key, and it becomes the first argument of
     * socketFactory.createSocket, as the auth type does in tryConnect.
     */
    private String mitmKey;
    private Context context;

    public HttpsHandler(ConnectionReuseStrategy connectionReuseStrategy, String sessionKey, Context context, MitmSocketFactory socketFactory)
    {
        this.connectionReuseStrategy = connectionReuseStrategy;
        this.context = context;
        this.socketFactory = socketFactory;
        this.mitmKey = sessionKey;
    }

    /**
     * Runs a request on the socket stored under "wrappedSocket" with a fresh processor and
     * context, and returns null after logging an UnknownHostException; other exceptions, including
     * the auth exceptions handle catches, propagate.
     */
    private HttpResponse sendTargetRequest(final HttpRequest request, final HttpResponse response, final HttpContext context) throws HttpException, IOException
    {
        HttpResponse targetResponse = null;

        try
        {
            MitmSocket socket = (MitmSocket) context.getAttribute("wrappedSocket");

            BasicHttpProcessor httpProcessor = new BasicHttpProcessor();

            // A separate context keeps target-side attributes apart from the client connection's
            // context, copying over only modeSwitching and the socket.
            HttpContext localContext = new BasicHttpContext();

            Boolean modeSwitching = (Boolean) context.getAttribute("modeSwitching");

            localContext.setAttribute("modeSwitching", modeSwitching);

            localContext.setAttribute("wrappedSocket", socket);

            configureProcessor(context, socket, modeSwitching, httpProcessor, this.context);

            targetResponse = socket.execute(request, httpProcessor, localContext);
        }
        catch (UnknownHostException e)
        {
            log.logErrorWithThrowable(TAG, e.getLocalizedMessage(), e);
        }

        return targetResponse;
    }


    /**
     * @param request The {@link org.apache.http.HttpRequest}
     * @param response The {@link org.apache.http.HttpResponse}
     * @param context The {@link org.apache.http.protocol.HttpContext}
     * @throws org.apache.http.HttpException in case of a problem
     * @throws IOException in case of an IO problem
     */
    @Override
    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) throws HttpException, IOException
    {
        try
        {
            // Validation applies only when it is enabled globally; otherwise every request goes
            // through.
            boolean isInvalid = ConnectivityChecker.isRequestValidationEnabled() && !Helper.isValidRequest(request);

            if (isInvalid)
            {
                log.logError(TAG, "Invalid Request: Closing connection...");

                // Returns without filling the response or setting "keepalive".
                Helper.closeWrappedSocket(context);
                return;
            }

            Helper.cleanRequest(request);

            MitmSocket socket = (MitmSocket) context.getAttribute("wrappedSocket");

            // No outbound socket yet, which is the case on a connection's first request, so host
            // and port come from the Host header.
            if (socket == null)
            {
                // For example "example.com:8443" gives host example.com and port 8443, while
                // "example.com" keeps port 443.
                String[] str = request.getFirstHeader("HOST").getValue().split(":");

                String remoteHost = str[0];

                int remotePort = DEFAULT_HTTPS_PORT;

                if (str.length > 1)
                {
                    remotePort = Integer.parseInt(str[1]);
                }

                context.setAttribute("remoteHost", remoteHost);

                context.setAttribute("remotePort", remotePort);

                socket = socketFactory.createSocket(mitmKey, remoteHost, remotePort, context);
            }

            // Read back from the context, so requests after the first on a connection reuse the
            // first request's host and port.
            final String remoteHost = (String) context.getAttribute("remoteHost");
            Integer remotePort = (Integer) context.getAttribute("remotePort");

            if (remotePort == null)
            {
                remotePort = DEFAULT_HTTPS_PORT;
            }

            String target = UriUtils.buildBase("https", remoteHost, Integer.toString(remotePort));

            URI uri = UriUtils.resolveUri(request.getRequestLine().getUri(), target);

            log.logDebug(TAG, " uri post sanity : " + ((uri != null) ? uri : " null "));

            // Falls back to "https" when the URI could not be resolved or has no scheme.
            String scheme = "https";

            if (uri != null)
            {
                String tmp = uri.getScheme();

                if (tmp != null)
                {
                    scheme = tmp;
                }
            }

            // A null result skips sending, so the response stays unfilled, but "keepalive" is
            // still computed below.
            HttpRequest outgoing = socket.prepareRequest(request, scheme, remoteHost, Integer.toString(remotePort), ProxyManager.getInstance(), context);

            HttpResponse targetResponse = null;

            if (outgoing != null)
            {
                // Resend with the PKOp challenge response as long as the target answers with one
                while (true)
                {
                    targetResponse = sendTargetRequest(outgoing, response, context);

                    if (targetResponse == null)
                    {
                        // No target response means the request ends here and the "keepalive"
                        // attribute keeps its earlier value, or stays unset, when serveConnection
                        // reads it.
                        return;
                    }
                    else
                    {
                        Header header = targetResponse.getFirstHeader("CustomPKOpChallengeResponse");

                        // A non-empty challenge header becomes the Authorization value for the
                        // next send. The challenge response's entity is consumed so the same
                        // target connection can carry the resend.
                        if (header != null && !TextUtils.isEmpty(header.getValue()))
                        {
                            String value = "CitrixPKOp " + header.getValue();

                            outgoing.setHeader("Authorization", value);

                            targetResponse.removeHeaders("CustomPKOpChallengeResponse");

                            HttpEntity entity = targetResponse.getEntity();

                            if (entity != null)
                            {
                                entity.consumeContent();
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
            else
            {
                log.logError(TAG, "sendRequest is null");
            }

            if (targetResponse != null)
            {
                Header h[] = targetResponse.getHeaders("Location");

                if (h != null)
                {
                    for (Header header : h)
                    {
                        int idx = 0;

                        String value = header.getValue();

                        if ((idx = value.indexOf("&SID=")) >= 0)
                        {
                            idx += ("&SID=").length();

                            String acNodeid = value.substring(idx);
                            String acNodidAttr = String.format("ACNODEID=%s; Path=/; HttpOnly; Secure", acNodeid);

                            log.logDebug(TAG, "Inserting Set-Cookie for ACNODEID: " + acNodeid);

                            targetResponse.addHeader("Set-Cookie", acNodidAttr);

                            break;
                        }
                    }
                }

                HttpDebugLogger.logResponse(targetResponse);

                // Status line, headers and entity are copied by reference; HttpService streams the
                // entity to the client after handle returns.
                response.setStatusLine(targetResponse.getStatusLine());
                response.setHeaders(targetResponse.getAllHeaders());
                response.setEntity(targetResponse.getEntity());
            }
            else
            {
                log.logError(TAG, "targetResponse is null");
            }

            // Computed from the client-facing response; serveConnection closes the connection
            // unless this is true.
            boolean keepAlive = connectionReuseStrategy.keepAlive(response, context);
            context.setAttribute("keepalive", keepAlive);
        }
        catch (KerberosAuthException e)
        {
            // Reconnects through the gateway host, mapping port -1 to 443. tryConnect returns
            // false when the socket already has the "AG" auth type, so the recursive handle runs
            // only after a real switch.
            log.logError(TAG, "KerberosAuthException caught.Resend the request using SB");

            MitmHttpServer.ServerConnectionWorker worker = (MitmHttpServer.ServerConnectionWorker) context.getAttribute("worker");

            String hostName = ProxyManager.getInstance().getGatewayHost().getHostName();

            Integer port = ProxyManager.getInstance().getGatewayHost().getPort();

            port = (port.intValue() == -1) ? DEFAULT_HTTPS_PORT : port;

            boolean isConnectionSuccessful = worker.tryConnect(context, hostName, port, AUTH_TYPE_AG);

            if (isConnectionSuccessful)
            {
                handle(request, response, context);
            }
            return;
        }
        catch (ClientCertException e)
        {
            // Reconnects directly to the stored remote host and port and retries once the switch
            // succeeds. If tryConnect fails, the method returns with the response unfilled.
            log.logDebug(TAG, "ClientCertException caught");

            MitmHttpServer.ServerConnectionWorker worker = (MitmHttpServer.ServerConnectionWorker) context.getAttribute("worker");

            String hostName = (String) context.getAttribute("remoteHost");

            Integer port = (Integer) context.getAttribute("remotePort");

            boolean isConnectionSuccessful = worker.tryConnect(context, hostName, port, AUTH_TYPE_DIRECT);

            if (isConnectionSuccessful)
            {
                handle(request, response, context);
            }
        }
    }
}
