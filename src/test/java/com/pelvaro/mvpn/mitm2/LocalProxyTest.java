package com.pelvaro.mvpn.mitm2;

import testpeer.OneShotHttpPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.mvpn.helper.BundleTunnelConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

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
        OneShotHttpPeer target = new OneShotHttpPeer();

        Bundle extras = new Bundle();
        extras.putString("agAddress", "https://gateway.invalid");
        extras.putString("aaacCookie", "NSC_AAAC=session");
        extras.putString("userAgent", "app");
        extras.putInt("splitTunnelMode", 1); // ON: only the listed intranet domains go through the gateway
        assertTrue(Helper.startMitmSession(context, "proxy", new BundleTunnelConfiguration(extras)));
        for (int i = 0; i < 3000 && Helper.getProxyPort() <= 0; i++) {
            Thread.sleep(20);
        }

        int port = target.socket.getLocalPort();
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
        target.thread.join(5000);
        assertTrue(target.seen.get(), target.seen.get().startsWith("GET /docs?id=1 HTTP/1.1"));
        assertEquals(-1, target.seen.get().indexOf(Helper.getProxyId()));
        target.socket.close();
    }
}
