package com.pelvaro.mvpn.mitm2;

import android.content.Context;

import app.mitm.TlsSocketFactory;
import gateway.ProxyManager;
import mitm.AbsoluteUriRewriter;
import mitm.ProxyRequestRewriter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Opens the upstream of an intercepted connection. "AG" goes over TLS to the gateway, whose
 * rewriter turns each request into a gateway proxy path; "direct" goes to the target itself, over
 * TLS when this factory serves intercepted TLS, with the request made relative. The new upstream
 * is kept in the connection's context.
 */
public class MitmSocketFactory {
    public static final String AUTH_TYPE_AG = "AG";
    public static final String AUTH_TYPE_DIRECT = "direct";
    private static final int CONNECT_TIMEOUT = 30000;

    private final Context context;
    private final boolean secureTargets;
    private final ArrayList<String> excludedHosts;

    public MitmSocketFactory(Context context, boolean secureTargets, ArrayList<String> excludedHosts) {
        this.context = context;
        this.secureTargets = secureTargets;
        this.excludedHosts = excludedHosts != null ? excludedHosts : new ArrayList<>();
    }

    public MitmSocket createSocket(String authType, String host, int port, HttpContext httpContext) throws IOException {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        TlsSocketFactory tls = new TlsSocketFactory(DeviceInfo.getKeyManagers(), DeviceInfo.getAppTrustManagers());
        if (AUTH_TYPE_AG.equals(authType)) {
            ProxyManager proxyManager = ProxyManager.getInstance();
            if (proxyManager == null) {
                throw new GatewayException("No gateway session");
            }
            HttpHost gateway = proxyManager.getGatewayHost();
            int gatewayPort = gateway.getPort() == -1 ? 443 : gateway.getPort();
            Socket socket = tls.connectSocket(null, gateway.getHostName(), gatewayPort, null, 0, params);
            return attach(new MitmSocket(authType, socket, ProxyRequestRewriter.create(false, excludedHosts), context), httpContext);
        }
        Socket socket;
        if (secureTargets) {
            socket = tls.connectSocket(null, host, port, null, 0, params);
        } else {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        }
        return attach(new MitmSocket(authType, socket, new AbsoluteUriRewriter(), context), httpContext);
    }

    /** The new upstream becomes the connection's "wrappedSocket", which the handlers send through. */
    private static MitmSocket attach(MitmSocket socket, HttpContext httpContext) {
        httpContext.setAttribute("wrappedSocket", socket);
        return socket;
    }
}
