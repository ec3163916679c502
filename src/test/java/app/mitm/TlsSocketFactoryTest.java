package app.mitm;

import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.params.BasicHttpParams;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/** The upstream TLS of the micro-VPN proxy takes a trusted certificate only for the host it was issued for. */
public class TlsSocketFactoryTest {

    /** Connects to 127.0.0.1, a TLS peer whose certificate, trusted by the factory, is issued for the given name. */
    private static void handshake(int nameType, String certifiedName) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + certifiedName);
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 86400000L), new Date(now + 86400000L), name, keys.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(nameType, certifiedName)))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("peer", keys.getPrivate(), "pw".toCharArray(), new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "pw".toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    ((SSLSocket) s).startHandshake();
                } catch (Exception ignore) {
                }
            });
            peer.setDaemon(true);
            peer.start();
            try (SSLSocket socket = (SSLSocket) new TlsSocketFactory(null, tmf.getTrustManagers())
                    .connectSocket(null, "127.0.0.1", server.getLocalPort(), null, 0, new BasicHttpParams())) {
                socket.startHandshake();
            }
        }
    }

    @Test
    public void aTrustedCertificateOfAnotherHostIsRefused() throws Exception {
        handshake(GeneralName.iPAddress, "127.0.0.1");
        try {
            handshake(GeneralName.dNSName, "other.example");
            fail("a certificate issued for other.example was taken for 127.0.0.1");
        } catch (SSLHandshakeException expected) {
        }
    }
}
