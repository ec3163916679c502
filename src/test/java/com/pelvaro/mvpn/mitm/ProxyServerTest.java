package com.pelvaro.mvpn.mitm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.pelvaro.mvpn.helper.BundleTunnelConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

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
        ServerSocket host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        AtomicReference<String> seen = new AtomicReference<>();
        Thread peer = new Thread(() -> {
            try (Socket s = host.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                StringBuilder head = new StringBuilder();
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    head.append(line).append('\n');
                }
                seen.set(head.toString());
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello".getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception ignore) {
            }
        });
        peer.start();

        Bundle extras = new Bundle();
        extras.putString("agAddress", "https://127.0.0.1");
        extras.putString("aaacCookie", "NSC_AAAC=session");
        extras.putString("userAgent", "app");
        extras.putInt("splitTunnelMode", 1); // ON: only the listed intranet hosts go through the gateway
        assertTrue(ProxyHelper.initProxy(RuntimeEnvironment.getApplication(), "proxy-id", new BundleTunnelConfiguration(extras)));
        assertFalse(ProxyServer.isClosed2());

        int port = host.getLocalPort();
        try (Socket app = new Socket("127.0.0.1", ProxyServer.getLocalPort2())) {
            app.getOutputStream().write(("GET http://127.0.0.1:" + port + "/docs?id=1 HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\nUser-Agent: app proxy-id\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            app.getOutputStream().flush();
            InputStream in = app.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
                reply.write(chunk, 0, n);
            }
            String text = reply.toString("ISO-8859-1");
            assertTrue(text, text.startsWith("HTTP/1.1 200"));
            assertTrue(text, text.endsWith("hello"));
        }
        peer.join(5000);
        assertTrue(seen.get(), seen.get().startsWith("GET http://127.0.0.1:" + port + "/docs?id=1 HTTP/1.1"));
        assertTrue(seen.get(), seen.get().contains("user-agent: app \n"));
        assertEquals(-1, seen.get().indexOf("proxy-id"));
        host.close();
    }
}
