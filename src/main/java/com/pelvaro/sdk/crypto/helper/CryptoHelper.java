/*
 * Generates an in-memory RSA key pair and a self-signed certificate for localhost, and wraps them
 * in key managers for the server side of TLS. Each successful call to createTunnelKeyManagers
 * replaces the certificate that getTunnelCertificate returns, so that method returns null until
 * the first success. Both methods hold the class lock.
 */
package com.pelvaro.sdk.crypto.helper;

import com.pelvaro.sdk.crypto.exception.CryptoException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The key and self-signed certificate that the local micro-VPN proxy presents to the app's own
 * connections. Made once per process; createTunnelKeyManagers makes a new pair, getTunnelCertificate
 * returns the certificate of the last pair made.
 */
public final class CryptoHelper {
    /**
     * The same password array is used to store the key entry and to initialise the factory. If the
     * two differed, init could not recover the private key.
     */
    private static final char[] KEY_PASSWORD = new char[0];
    private static X509Certificate tunnelCertificate;

    private CryptoHelper() {
    }

    public static synchronized KeyManager[] createTunnelKeyManagers() throws CryptoException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=localhost");
            long now = System.currentTimeMillis();
            // The serial number is the current time in milliseconds. Validity runs from one day
            // before now to 365 days after, so the certificate is already valid on a clock up to a
            // day behind.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(365)), name, pair.getPublic());
            X509Certificate certificate = new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setKeyEntry("tunnel", pair.getPrivate(), KEY_PASSWORD, new X509Certificate[]{certificate});
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, KEY_PASSWORD);
            // Stored only after every step has succeeded, so a failure leaves the previous
            // certificate in place.
            tunnelCertificate = certificate;
            return factory.getKeyManagers();
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static synchronized X509Certificate getTunnelCertificate() {
        return tunnelCertificate;
    }
}
