package app.mitm;

import android.content.Context;

import clientcert.ClientCertManager;
import clientcert.MvpnLogger;
import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Network helpers of the micro-VPN proxy: the gateway's address and port, the proxy id, and what
 * a TLS failure means.
 */
public final class NetworkErrorHandler {
    private static final String TAG = "MVPN-MITM-NetworkError";
    private static final MvpnLogger logger = MvpnLogger.getInstance();

    private NetworkErrorHandler() {
    }

    /** The host's address, or null when it does not resolve. */
    public static String resolveAddress(URI uri) {
        try {
            return InetAddress.getByName(uri.getHost()).getHostAddress();
        } catch (UnknownHostException e) {
            logger.logError(TAG, "Cannot resolve " + uri.getHost());
            return null;
        }
    }

    public static int getPortOrDefault(int defaultPort, URI uri) {
        return uri.getPort() == -1 ? defaultPort : uri.getPort();
    }

    /** The id of the running proxy, which the app's requests carry; null when none runs. */
    public static String getProxyId(Context context) {
        return Helper.getProxyId();
    }

    /**
     * A failed handshake with the gateway may be its refusal of the client certificate: the cert
     * is then replaced and true tells the caller the error was handled. Other TLS errors give false.
     */
    public static boolean handleSslError(Context context, boolean gateway, SSLException e) {
        logger.logErrorWithThrowable(TAG, "TLS error with " + (gateway ? "the gateway" : "a target"), e);
        if (gateway && e instanceof SSLHandshakeException && context != null) {
            return ClientCertManager.getInstance(context).revokeCurrentAppCert(false) != null;
        }
        return false;
    }

    /**
     * True when the gateway's own certificate was refused: another client certificate would not
     * change that, so the request is not tried again.
     */
    public static boolean isNonRetryable(SSLException e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertificateException || cause instanceof SSLPeerUnverifiedException) {
                return true;
            }
        }
        return false;
    }
}
