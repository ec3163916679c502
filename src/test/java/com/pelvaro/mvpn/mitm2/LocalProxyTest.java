package com.pelvaro.mvpn.mitm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.mvpn.helper.BundleTunnelConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The micro-VPN's loopback proxy relays an app request to a host it does not tunnel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalProxyTest {

    @After
    public void stopProxy() {
        Helper.stopProxy();
    }

    @Test
    public void relaysAnUntunnelledRequestThroughTheLoopbackProxy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        AtomicReference<String> seen = new AtomicReference<>();
        Thread server = new Thread(() -> {
            try (Socket s = target.accept()) {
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
        server.start();

        Bundle extras = new Bundle();
        extras.putString("agAddress", "https://gateway.invalid");
        extras.putString("aaacCookie", "NSC_AAAC=session");
        extras.putString("userAgent", "app");
        extras.putInt("splitTunnelMode", 1); // ON: only the listed intranet domains go through the gateway
        assertTrue(Helper.startMitmSession(context, "proxy", new BundleTunnelConfiguration(extras)));
        for (int i = 0; i < 100 && Helper.getProxyPort() <= 0; i++) {
            Thread.sleep(20);
        }

        int port = target.getLocalPort();
        try (Socket app = new Socket("127.0.0.1", Helper.getProxyPort())) {
            OutputStream out = app.getOutputStream();
            out.write(("GET http://127.0.0.1:" + port + "/docs?id=1 HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\nUser-Agent: app " + Helper.getProxyId() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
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
        server.join(5000);
        assertTrue(seen.get(), seen.get().startsWith("GET /docs?id=1 HTTP/1.1"));
        assertEquals(-1, seen.get().indexOf(Helper.getProxyId()));
        target.close();
    }
}
