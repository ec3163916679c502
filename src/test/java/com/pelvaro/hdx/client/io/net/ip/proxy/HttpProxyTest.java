package com.pelvaro.hdx.client.io.net.ip.proxy;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.hdx.client.io.net.ip.HostPort;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A CONNECT through a proxy that asks for Basic credentials: the first attempt hands the challenge
 * back for a retry, and the retry carries the configured credentials in the form the proxy reads.
 */
public class HttpProxyTest {

    /** A socket whose peer answers with a fixed reply and keeps what the client wrote. */
    private static final class ScriptedSocket extends Socket {
        private final InputStream in;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        ScriptedSocket(String reply) {
            in = new ByteArrayInputStream(reply.getBytes(StandardCharsets.US_ASCII));
        }

        @Override public InputStream getInputStream() { return in; }
        @Override public OutputStream getOutputStream() { return out; }

        String sent() { return new String(out.toByteArray(), StandardCharsets.US_ASCII); }
    }

    @Test
    public void basicChallengeIsAnsweredWithEncodedCredentials() throws Exception {
        HttpProxy proxy = new HttpProxy(new HostPort("proxy.example", 3128, false), null, "user", "pass", false, true);
        HostPort target = new HostPort("gateway.example", 443, false);
        try {
            proxy.connect(new ScriptedSocket("HTTP/1.1 407 Proxy Authentication Required\r\n"
                    + "Proxy-Authenticate: Basic realm=\"proxy\"\r\n\r\n"), target, null);
            fail("the proxy's challenge did not lead to a retry");
        } catch (RetryException expected) {
        }
        ScriptedSocket retry = new ScriptedSocket("HTTP/1.1 200 Connection established\r\n\r\n");
        proxy.connect(retry, target, null);
        assertTrue(retry.sent(), retry.sent().contains("\r\nProxy-Authorization: Basic dXNlcjpwYXNz\r\n"));
    }
}
