/*
 * Wraps an already-open socket in SSL for one connection hop, either to a configured proxy or to
 * the gateway itself. The constructor picks the endpoint. connect then sets up the SSL socket
 * factory: how the certificate chain is built, an optional trust-all mode, library tracing, the
 * protocol versions and an optional smartcard client-certificate selector. It then layers SSL over
 * the socket. Transport start, success and failure events are sent around socket creation, and the
 * SSL overhead is passed to the listener if one is given.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.jsse.ssl.CCKConfig;
import com.pelvaro.cck.jsse.ssl.CitrixSSLException;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocket;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.cck.jsse.ssl.ClientCertificateSelector;
import com.pelvaro.client.baidu.BaiduHelper;
import com.pelvaro.hdx.client.CurrentActivity;
import com.pelvaro.hdx.client.gui.DialogManager;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.io.net.ip.CgpEventListener;
import com.pelvaro.hdx.client.io.net.ip.HostPort;
import com.pelvaro.hdx.client.io.net.ip.SSLConfig;
import app.cas.events.CasEventHandler;
import app.logging2.Logger2;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * SSL proxy - actually connects via SSL.
 */
public class SslProxy extends AbstractProxy {

    /**
     * Static, so it is shared by every instance; the SSL exception dialog class is loaded only by
     * the first constructor call in the process.
     */
    private static boolean initialized = false;

    private final SSLConfig settings;

    public SslProxy(final SSLConfig settings, final String gwhost, final CgpEventListener pel) {
        // When the settings accept any host, the gateway host passed in replaces the configured
        // proxy host; the port always comes from the settings.
        super(new HostPort(settings.isAnyHost() ? gwhost : settings.getProxyHost(), settings.getProxyPort()));

        if (!initialized) {
            // Only done for the first instance.
            DialogManager.loadSslExceptionClass();
        }

        // Set after the check, so the first construction loads the class and later ones skip it.
        initialized = true;
        this.settings = settings;
    }

    @Override
    public Socket connect(final Socket socket, final HostPort dst, final CgpEventListener pel) throws ProxyException {
        final int type = settings.getSecurityLevel();

        // Attempt connection
        settings.setChecker(dst);

        // For example, security level 2 gives 6, which is logged as 0x6; an unlisted level such as
        // 8 gives 7.
        final int cs = SslProxy.toProtocolVersion(type);
        Logger2.info("SSLProxy", "[===> Calling connect port=" + dst.host + " with protocol bitmask 0x" + Integer.toHexString(cs));

        final CitrixSSLSocketFactory p = CitrixSSLSocketFactory.getSocketFactory();

        // Verifying the peer builds the chain from what the server sends; otherwise the operating
        // system builds it.
        if (settings.isVerifyPeer()) {
            p.setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy.CHAIN_BUILD_SERVER);
        } else {
            p.setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy.CHAIN_BUILD_OS);
        }

        // Trust-all is turned on only when both checks pass; the intent extra counts as false when
        // it is absent.
        if (BaiduHelper.isInternalNormal64Flavor() && CurrentActivity.getInstance().getActivity().getIntent().getBooleanExtra("IsCertificateTrusted", false)) {
            Logger2.info("SSLProxy", "trusted certificate because it is Internal build");
            p.setTrustAll(true);
        }

        if (ReceiverConfigManager.getSettings().getSslSdkDebug()) {
            CCK.enableTraces(true);
        }

        // If setProtocolVersion throws, the error is only logged and the selector step is skipped;
        // the connection still goes ahead with the factory's current protocols.
        try {
            // Level 0 keeps the factory's default protocols
            if (type != 0) {
                p.setProtocolVersion(cs);
            }

            try {
                // Loaded by name through its no-argument constructor, so builds without this class
                // still run; a missing class is silently ignored.
                final Object o = Class.forName("com.pelvaro.client.Receiver.repository.smartcard.SmartcardCertificateSelector").getConstructor(new Class[0]).newInstance(new Object[0]);

                // An object of the wrong type is logged and not installed.
                if (o instanceof ClientCertificateSelector) {
                    p.setClientCertificateSelector((ClientCertificateSelector) o);
                } else {
                    Logger2.error("SSLProxy", "Obtained SmartcardCertificateSelector that isn't a ClientCertificateSelector (" + o + ")");
                }
            } catch (ClassNotFoundException cnfe) {
                // Not included in build
            } catch (NoSuchMethodException e) {
                Logger2.error("SSLProxy", "Error message : " + Logger2.formatException(e));
            } catch (IllegalAccessException e) {
                Logger2.error("SSLProxy", "Error message : " + Logger2.formatException(e));
            } catch (IllegalArgumentException e) {
                Logger2.error("SSLProxy", "Error message : " + Logger2.formatException(e));
            } catch (InvocationTargetException e) {
                Logger2.error("SSLProxy", "Error message : " + Logger2.formatException(e));
            } catch (InstantiationException e) {
                Logger2.error("SSLProxy", "Error message : " + Logger2.formatException(e));
            } catch (ClassCastException e) {
                Logger2.error("SSLProxy", "Error message : " + Logger2.formatException(e));
            }
        } catch (CitrixSSLException cse) {
            Logger2.error("SSLProxy", "Error message : " + Logger2.formatException(cse));
        }

        try {
            CasEventHandler.getInstance().sendTransportConnect("Start", "Transport.Connect.Start", "Starting SSL connection.");
            // The last argument is autoClose, so closing the SSL socket also closes the underlying
            // socket.
            final SSLSocket ss = (SSLSocket) p.createSocket(socket, dst.host, 0, true);

            // The listener is optional; the overhead is read through the library's own socket
            // type.
            if (pel != null) {
                pel.sslOverheadSet(((CitrixSSLSocket) ss).getProtocolOverhead());
            }

            CasEventHandler.getInstance().sendTransportConnect("End", "Transport.Connect.Success", "Connected successfully via SSL.");
            return ss;
        } catch (final java.io.IOException e) {
            Logger2.error("SSLProxy", "Error message : " + Logger2.formatException(e));
            CasEventHandler.getInstance().sendTransportConnect("Error", "Transport.Connect.Fail", "Failed to connect.");
            // The original IOException is kept as the cause, and the failure event has already
            // been sent.
            throw new ProxyException("PRXY_CONNECTION_ERROR", e, (String) null);
        }
    }

    /**
     * Any level not listed here, 0 included, maps to 7; connect never applies the value for level
     * 0.
     */
    static int toProtocolVersion(final int type) {
        // Map security level to protocol version bitmask...
        switch (type) {
            case 2:
                return 6;

            case 4:
                return 4;

            case 16:
                return 3;

            default:
                return 7;
        }
    }
}
