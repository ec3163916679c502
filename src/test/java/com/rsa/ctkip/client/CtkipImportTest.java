package com.rsa.ctkip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.pelvaro.client.Receiver.repository.softtoken.RsaTokenManager;
import com.rsa.ctkip.crypto.CtKipConstants;
import com.rsa.ctkip.crypto.HexCodec;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/** Token provisioning over CT-KIP against a provisioning server on the loopback interface. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CtkipImportTest {
    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        new RsaTokenManager(RuntimeEnvironment.getApplication()).deleteToken(); // the token library's database helper outlives this test's app
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        return b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /** Answers ClientHello with ServerHello and ClientNonce with ServerFinished; a bad MAC key when told to. */
    private String startServer(final boolean wrongMac) throws Exception {
        final KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        final byte[] modulus = unsigned(((RSAPublicKey) rsa.getPublic()).getModulus());
        final byte[] serverNonce = "server-nonce-16b".getBytes();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ctkip", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            String request = body.toString("UTF-8");
            String reply;
            try {
                if (request.contains("<ClientHello")) {
                    assertTrue(request.contains("<InitializationTrigger>ACT-123</InitializationTrigger>"));
                    reply = "<ServerHello Status=\"Continue\" Version=\"1.0\" SessionID=\"S1\"><KeyType>x</KeyType>"
                            + "<ds:Modulus>" + HexCodec.encode(modulus, 0) + "</ds:Modulus><ds:Exponent>"
                            + HexCodec.encode(unsigned(((RSAPublicKey) rsa.getPublic()).getPublicExponent()), 0)
                            + "</ds:Exponent><Nonce>" + HexCodec.encode(serverNonce, 0) + "</Nonce><Extensions></Extensions></ServerHello>";
                } else {
                    String hex = request.substring(request.indexOf("<EncryptedNonce xmlns=\"\">") + 25, request.indexOf("</EncryptedNonce>"));
                    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
                    byte[] clientNonce = c.doFinal(HexCodec.decode(hex));
                    byte[] key = CryptoUtil.deriveKey(clientNonce, serverNonce, modulus, 16, CtKipConstants.macAlgorithm);
                    byte[] mac = CryptoUtil.computeMac(clientNonce, wrongMac ? serverNonce : key, 16, CtKipConstants.macAlgorithm);
                    reply = "<ServerFinished Status=\"Success\"><TokenID>" + HexCodec.encode("000987654321".getBytes(), 0)
                            + "</TokenID><KeyID>" + HexCodec.encode("KEY-1".getBytes(), 0)
                            + "</KeyID><KeyExpiryDate>2099-12-31T00:00:00Z</KeyExpiryDate><OTPFormat>Decimal</OTPFormat>"
                            + "<OTPLength>8</OTPLength><OTPMode><Time TimeInterval=\"60\"/></OTPMode><Mac>"
                            + HexCodec.encode(mac, 0) + "</Mac></ServerFinished>";
                }
            } catch (Exception e) {
                reply = "error";
            }
            byte[] out = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(out);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/ctkip";
    }

    private AndroidSecurIDLib lib() throws Exception {
        for (String c : new String[]{"com.rsa.securidlib.TokenManager",
                "com.rsa.securidlib.android.storage.TokenDatabaseHelper",
                "com.rsa.securidlib.android.storage.PreferenceStore"}) {
            Field f = Class.forName(c).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        return new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
    }

    @Test
    public void provisionedTokenShowsTokencode() throws Exception {
        AndroidSecurIDLib lib = lib();
        assertEquals("000987654321", lib.importTokenFromCtkip(startServer(false), "ACT-123", false));
        assertTrue(lib.getOtp("000987654321", new byte[0]).getOtp().matches("[0-9]{8}"));
    }

    @Test
    public void serverWithoutTheSessionKeyIsRefused() throws Exception {
        AndroidSecurIDLib lib = lib();
        try {
            lib.importTokenFromCtkip(startServer(true), "ACT-123", false);
            fail("token accepted without a valid server MAC");
        } catch (CTKIPException expected) {
        }
        assertTrue(!lib.getTokenList().hasMoreElements());
    }
}
