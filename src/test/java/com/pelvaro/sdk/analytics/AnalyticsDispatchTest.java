package com.pelvaro.sdk.analytics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvaro.sdk.analytics.api.AnalyticsHelper;
import com.pelvaro.sdk.analytics.api.AnalyticsProvider;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;

import analytics.AnalyticsTracker;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A saved event hit goes out as a batch POST to the collector, here one on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsDispatchTest {
    private HttpServer server;
    private final BlockingQueue<String> batches = new ArrayBlockingQueue<>(4);

    @Before
    public void startCollector() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/batch", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            batches.add(exchange.getRequestMethod() + " " + body.toString(StandardCharsets.UTF_8.name()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("analytics.scheme", "http");
        System.setProperty("analytics.host", "127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopCollector() {
        server.stop(0);
        System.clearProperty("analytics.scheme");
        System.clearProperty("analytics.host");
    }

    @Test
    public void eventHitIsSentAsBatch() throws Exception {
        GoogleAnalyticsAPI ga = GoogleAnalyticsAPI.initialize(RuntimeEnvironment.getApplication(), "client-1", GoogleAnalyticsAPI.TrackingIdType.QA);
        ga.saveEventHit("MAM", "MamLaunch", 1, "label");

        String batch = batches.poll(60, TimeUnit.SECONDS);
        ga.shutdown();
        assertNotNull("no batch reached the collector", batch);
        assertTrue(batch, batch.startsWith("POST v=1&tid=UA-QA-TRACKING-ID&cid=client-1&t=event"));
        assertTrue(batch, batch.contains("ec=MAM") && batch.contains("ea=MamLaunch"));
    }

    /** The app's tracker sends through the back end that the SDK chose (analytics2's swap). */
    @Test
    public void theAppsEventsGoThroughTheChosenBackEnd() throws Exception {
        AnalyticsHelper.setClientId("client-2");
        AnalyticsHelper.setInstance(RuntimeEnvironment.getApplication(), AnalyticsProvider.GOOGLE_ANALYTICS);
        AnalyticsTracker.getInstance().setCollectionEnabled(RuntimeEnvironment.getApplication(), true);
        AnalyticsTracker.getInstance().trackEvent("BriroTia", "toolbar_button_click", "scan");

        String batch = batches.poll(60, TimeUnit.SECONDS);
        GoogleAnalyticsAPI.getInstance().shutdown();
        assertNotNull("no batch reached the collector", batch);
        assertTrue(batch, batch.contains("cid=client-2") && batch.contains("ec=BriroTia") && batch.contains("ea=toolbar_button_click"));
    }
}
