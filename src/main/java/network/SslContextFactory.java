package network;

import com.pelvaro.mvpn.exception.TunnelException;

import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Makes the TLS socket factories of the micro-VPN from the key managers (the client certificate)
 * and trust managers that the caller holds.
 */
public final class SslContextFactory {
    private SslContextFactory() {
    }

    public static SSLContext createContext(KeyManager[] keyManagers, TrustManager[] trustManagers) throws TunnelException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new TunnelException("Cannot create a TLS context: " + e.getMessage());
        }
    }

    public static SSLSocketFactory createSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) throws TunnelException {
        return createContext(keyManagers, trustManagers).getSocketFactory();
    }
}
