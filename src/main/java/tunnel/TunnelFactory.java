package tunnel;

import android.content.Context;

import app.http.HttpMessage;
import app.http.HttpMessageParser;
import com.pelvaro.mvpn.mitm.GatewayParams;
import com.pelvaro.mvpn.mitm.MitmLogger;
import com.pelvaro.mvpn.mitm.ResponseHandler;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import network.SslContextFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

/**
 * The two ends of a tunnelled request: TLS towards the app on a connection that it opened with
 * CONNECT (the proxy answers with a certificate of its own, made once a process), and the stream
 * of the gateway's answer back to the app, whose new session cookie tells that the gateway
 * session has expired.
 */
public class TunnelFactory {
    private static final MitmLogger logger = MitmLogger.getInstance();
    private static SSLContext appSideContext;

    private final boolean direct;
    private final Context context;
    private final String host;

    public TunnelFactory(boolean direct, Context context, String host) {
        this.direct = direct;
        this.context = context;
        this.host = host;
    }

    public static SSLSocket wrapSocket(Socket socket, Context context) throws IOException {
        SSLSocket secure = (SSLSocket) appSideContext().getSocketFactory().createSocket(socket, null, true);
        secure.setUseClientMode(false);
        return secure;
    }

    private static synchronized SSLContext appSideContext() throws IOException {
        if (appSideContext == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                X500Name name = new X500Name("CN=Citrix Proxy");
                long now = System.currentTimeMillis();
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                                new Date(now + 365L * 86400000L), name, pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setKeyEntry("tunnel", pair.getPrivate(), new char[0], new Certificate[] {certificate});
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(store, new char[0]);
                appSideContext = SslContextFactory.createContext(keyManagers.getKeyManagers(), null);
            } catch (GeneralSecurityException | OperatorCreationException | com.pelvaro.mvpn.exception.TunnelException e) {
                throw new SSLException("Cannot make the proxy's certificate: " + e.getMessage(), e);
            }
        }
        return appSideContext;
    }

    /**
     * Reads the gateway's status line and headers into the message, reports a new gateway session
     * cookie, and gives the answer as the app is to receive it.
     */
    public static InputStream createStream(HttpsURLConnection connection, TunnelFactory tunnelFactory, Context context,
                                           HttpMessage message, TunnelConfiguration configuration) throws IOException {
        HttpMessageParser.getInstance().parseResponse(connection, message);
        logger.logDebug("MITMv2-TunnelFactory", "Gateway answered " + message.getStatusLine().getStatusCode() + " for ",
                tunnelFactory.host);
        String sessionCookie = configuration.getCookie();
        GatewayParams gateway = GatewayParams.getInstance();
        if (!tunnelFactory.direct && gateway != null && sessionCookie != null && sessionCookie.contains("=")) {
            String name = sessionCookie.substring(0, sessionCookie.indexOf('=') + 1);
            List<String> setCookies = message.getResponseHeaders().getHeaderValues("set-cookie");
            for (String setCookie : setCookies) {
                String cookie = setCookie.split(";", 2)[0].trim();
                if (cookie.startsWith(name)) {
                    gateway.onCookieExpired(cookie, tunnelFactory.context != null ? tunnelFactory.context : context);
                }
            }
        }
        return ResponseHandler.getResponseStream(message, connection);
    }
}
