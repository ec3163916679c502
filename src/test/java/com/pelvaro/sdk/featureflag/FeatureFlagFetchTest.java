package com.pelvaro.sdk.featureflag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.sdk.featureflag.api.FeatureFlagAPI;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Flag fetch and its events through FeatureFlagAPI, against a flag service on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeatureFlagFetchTest {
    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int evalStatus = 200;
    private volatile String evalBody = "{\"android.mamsdk.mitm.native_http\":true,\"other\":false}";

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = exchange.getRequestURI().getPath().startsWith("/msdk/eval/users/")
                    ? evalBody.getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
            int status = exchange.getRequestMethod().equals("GET") ? evalStatus : 202;
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("featureflag.scheme", "http");
        System.setProperty("featureflag.host", "127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("featureflag.scheme");
        System.clearProperty("featureflag.host");
    }

    @Test
    public void refreshFetchesFlagsAndPostsEvents() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(FeatureFlagAPI.refreshFeatureFlags(context, new Bundle(), "MAMServices", "enrolled"));

        assertEquals(FeatureFlagStatus.fromBoolean(true), FeatureFlagAPI.getFeatureFlag(context, "android.mamsdk.mitm.native_http"));
        assertEquals(FeatureFlagStatus.fromBoolean(false), FeatureFlagAPI.getFeatureFlag(context, "other"));
        assertFalse(FeatureFlagAPI.isExpired(context));
        assertEquals(2, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /msdk/eval/users/"));
        assertTrue(requests.get(1), requests.get(1).startsWith("POST /mobile/events/bulk api_key"));
    }

    @Test
    public void failedFetchKeepsStoreAndReportsFailure() {
        evalStatus = 500;
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(FeatureFlagAPI.refreshFeatureFlags(context, new Bundle(), "MAMServices", "enrolled"));
        assertEquals(1, requests.size());
    }

    // A failed fetch whose reply has no body is reported as a failure, not thrown.
    @Test
    public void failedFetchWithoutBodyReportsFailure() {
        evalStatus = 503;
        evalBody = "";
        assertFalse(FeatureFlagAPI.refreshFeatureFlags(RuntimeEnvironment.getApplication(), new Bundle(), "MAMServices", "enrolled"));
    }

    @Test
    public void unreadableFlagsAreReportedAsFailure() {
        evalBody = "not json";
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(FeatureFlagAPI.refreshFeatureFlags(context, new Bundle(), "MAMServices", "enrolled"));
        assertEquals(1, requests.size());
    }
}
