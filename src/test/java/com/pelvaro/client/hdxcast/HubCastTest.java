package com.pelvaro.client.hdxcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.client.hdxcast.heartbeat.HBService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Casting to a hub: the hub's setup service is a loopback server on the port the code fixes
 * (55555); its display port is left closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HubCastTest {
    private HttpServer hub;
    private final List<String> requests = new ArrayList<>();
    private String startReply = "<app><width>2560</width><height>1440</height><pin>4321</pin><token>http://127.0.0.1/apps/com.pelvaro.CitrixCasting/session</token></app>";

    @Before
    public void startHub() throws IOException {
        // The app's tasks run on a queue of this test's own: the shared one, if an earlier test's
        // task still held it, would hold up this test's first request past its wait.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 55555), 0);
        hub.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/device-details.xml")) {
                reply(exchange, 200, "<root><SSL>0</SSL><specVersion>1.6</specVersion><UDN>uuid:hub-1</UDN></root>");
            } else if (path.equals("/apps/com.pelvaro.CitrixCasting") && exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 200, startReply);
            } else {
                reply(exchange, 200, "");
            }
        });
        hub.start();
    }

    @After
    public void stopHub() {
        hub.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Listener implements HubConnection.HubSessionListener {
        volatile String error;

        public void onError(String errorMessage) {
            error = errorMessage;
        }

        public void onConnectionChanged(boolean connected) {
        }

        public void onResize(int width, int height) {
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectReadsDeviceDetailsStartsTheCastingAppAndCapsTheSize() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The system hands the heartbeat service's binder to whoever binds it.
        HBService heartbeat = Robolectric.buildService(HBService.class).get();
        Intent bind = new Intent(activity, HBService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(activity, HBService.class), heartbeat.onBind(bind));
        Listener listener = new Listener();
        HubConnection screen = HubConnection.HubConnectionFactory.getInstanceFor("127.0.0.1");

        screen.connect(listener, null, activity, 0);
        waitFor(() -> listener.error != null);

        assertTrue(requests + " " + listener.error, requests.contains("GET /device-details.xml"));
        assertTrue(requests.toString(), requests.contains("POST /apps/com.pelvaro.CitrixCasting"));
        // 2560x1440 is capped at 1920x1200; getState reports the height.
        assertEquals(1200, screen.getState());
        // Nothing listens on the display port, so the session reports the failure and is not live.
        assertFalse(HubConnection.HubConnectionFactory.isActive());
    }

    @Test
    public void aReplyWithoutADisplaySizeIsAnInvalidResolution() throws Exception {
        assertEquals(HubUtil.errorEvent.InvalidResolution,
                ConnectionTask.parseReply("<app><pin>1</pin><token>t</token></app>").error);
        assertEquals(HubUtil.errorEvent.InvalidResolution,
                ConnectionTask.parseReply("<app><width>0</width><height>720</height></app>").error);
        HubConnectResult ok = ConnectionTask.parseReply(startReply);
        assertTrue(ok.success);
        assertEquals("http://127.0.0.1/apps/com.pelvaro.CitrixCasting/session", ok.sessionKey);
    }
}
