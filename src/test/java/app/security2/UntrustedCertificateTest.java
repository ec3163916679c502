package app.security2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvaro.auth.impl.X509TrustManagers;
import com.pelvaro.client.Receiver.repository.authMan.AuthDependencies;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A store whose TLS certificate no authority vouches for: the trust manager that the auth library
 * makes for the store (from the verifier the app hands it) asks the user, and the answer decides.
 * The app's own TLS sockets come from a native kit that is not here, so the handshake is the JDK's.
 */
@RunWith(RobolectricTestRunner.class)
public class UntrustedCertificateTest {
    private SSLServerSocket server;
    private int prompts;

    @Before
    public void start() throws Exception {
        // A self-signed certificate made here, and a loopback TLS peer that answers every request "hello".
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 86400000L), new Date(now + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("peer", keys.getPrivate(), "pw".toCharArray(), new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "pw".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread peer = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello".getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception ignore) {
                }
            }
        });
        peer.setDaemon(true);
        peer.start();
    }

    @After
    public void stop() throws Exception {
        server.close();
        koin.context.KoinTestReset.stop();
    }

    /** One request to the peer through the store's trust manager, answering the certificate prompt with the given button. */
    private String request(String storeId, int button) throws Exception {
        int port = server.getLocalPort();
        TrustManager trust = X509TrustManagers.createTrustManager(AuthDependencies.getInstance().getServerCertificateVerifier(storeId), "127.0.0.1", port);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trust}, null);
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
                socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        for (int i = 0; i < 2400 && !answer.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(DialogActivity.class.getName())) {
                Robolectric.buildActivity(DialogActivity.class, next).setup();
            }
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                prompts++;
                dialog.getButton(button).performClick();
            }
            Thread.sleep(25);
        }
        return answer.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void acceptingTheCertificateTrustsItForTheNextRequests() throws Exception {
        String store = "https://127.0.0.1:" + server.getLocalPort() + "/Citrix/Store/";
        assertEquals("HTTP/1.1 200 OK", request(store, DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, prompts);
        // Kept for the store: the next request is not asked about.
        assertEquals("HTTP/1.1 200 OK", request(store, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, prompts);
    }

    @Test
    public void rejectingTheCertificateRefusesTheConnection() throws Exception {
        String store = "https://127.0.0.1:" + server.getLocalPort() + "/Citrix/Other/";
        try {
            request(store, DialogInterface.BUTTON_NEGATIVE);
            throw new AssertionError("connected");
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause().getCause()).contains("SSLHandshakeException"));
        }
        assertEquals(1, prompts);
    }
}
