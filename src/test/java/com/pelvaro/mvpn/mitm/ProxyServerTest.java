package com.pelvaro.mvpn.mitm;

import testpeer.OneShotHttpPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.pelvaro.mvpn.helper.BundleTunnelConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The MITMv2 proxy on loopback relays an app request to a host that it does not tunnel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProxyServerTest {

    @After
    public void stopProxy() {
        ProxyServer.stop();
    }

    @Test
    public void relaysAnUntunnelledRequestToItsHost() throws Exception {
        OneShotHttpPeer host = new OneShotHttpPeer();

        startProxy();
        assertFalse(ProxyServer.isClosed());

        int port = host.socket.getLocalPort();
        try (Socket app = new Socket("127.0.0.1", ProxyServer.getLocalPort())) {
            app.getOutputStream().write(("GET http://127.0.0.1:" + port + "/docs?id=1 HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\nUser-Agent: app proxy-id\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String text = replyTo(app);
            assertTrue(text, text.startsWith("HTTP/1.1 200"));
            assertTrue(text, text.endsWith("hello"));
        }
        host.thread.join(5000);
        assertTrue(host.seen.get(), host.seen.get().startsWith("GET http://127.0.0.1:" + port + "/docs?id=1 HTTP/1.1"));
        assertTrue(host.seen.get(), host.seen.get().contains("user-agent: app \n"));
        assertEquals(-1, host.seen.get().indexOf("proxy-id"));
        host.socket.close();
    }

    @Test
    public void challengesARequestWithoutTheProxyId() throws Exception {
        OneShotHttpPeer host = new OneShotHttpPeer();

        startProxy();

        int port = host.socket.getLocalPort();
        try (Socket app = new Socket("127.0.0.1", ProxyServer.getLocalPort())) {
            app.getOutputStream().write(("GET http://127.0.0.1:" + port + "/docs HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\nUser-Agent: app\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String text = replyTo(app);
            assertTrue(text, text.startsWith("HTTP/1.1 407"));
        }
        host.socket.close();
    }

    private static void startProxy() {
        Bundle extras = new Bundle();
        extras.putString("agAddress", "https://127.0.0.1");
        extras.putString("aaacCookie", "NSC_AAAC=session");
        extras.putString("userAgent", "app");
        extras.putInt("splitTunnelMode", 1); // ON: only the listed intranet hosts go through the gateway
        assertTrue(ProxyHelper.initProxy(RuntimeEnvironment.getApplication(), "proxy-id", new BundleTunnelConfiguration(extras)));
    }

    private static String replyTo(Socket app) throws Exception {
        app.getOutputStream().flush();
        InputStream in = app.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
            reply.write(chunk, 0, n);
        }
        return reply.toString("ISO-8859-1");
    }
}
