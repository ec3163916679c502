package com.pelvaro.client.pasdk.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.client.android.Intents;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.ui.activities.StoreBrowserActivity;
import com.pelvaro.client.Receiver.usecases.StoreJobTest;
import com.pelvaro.client.pasdk.beacon.heartbeat.HBService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storehost.StoreHost;

/**
 * Starting a session on a workspace hub with a launch file: the hub's setup service is a loopback
 * server on the port the code fixes (55555).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BeaconHubSessionTest {
    private HttpServer hub;
    private final List<String> received = new ArrayList<>();
    private final List<String> stopped = new ArrayList<>();

    @Before
    public void startHub() throws IOException {
        hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 55555), 0);
        hub.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/device-details.xml")) {
                reply(exchange, "<root><SSL>0</SSL><friendlyName>Room 4</friendlyName><specVersion>1.6</specVersion><UDN>uuid:hub-4</UDN></root>");
            } else if (path.equals("/apps/com.pelvaro.Receiver") && exchange.getRequestMethod().equals("POST")) {
                received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1/apps/com.pelvaro.Receiver/run/7");
                reply(exchange, "<session><token>tok-7</token></session>");
            } else if (exchange.getRequestMethod().equals("DELETE")) {
                stopped.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, "");
            } else {
                reply(exchange, "<status>running</status>");
            }
        });
        hub.start();
    }

    @After
    public void stopHub() {
        hub.stop(0);
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    @Config(application = CitrixApplication.class)
    public void aQrCodeScannedFromTheStoreBrowserSendsTheStoresDesktopToTheHub() throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase();
        StoreHost store = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest")
                .withSetting("store.Guest.resources", "Desktop").start();
        try {
            StoreFrontStore added = StoreJobTest.addStore(store.baseUrl());
            Activity browser = Robolectric.buildActivity(StoreBrowserActivity.class).get();
            // The settings switch enables the hub; the store browser then shows its QR code button.
            PreferenceManager.getDefaultSharedPreferences(browser).edit().putBoolean("enableWorkspaceHub", true).commit();
            shadowOf(browser.getApplication()).declareComponentUnbindable(new ComponentName(browser, HBService.class));
            browser = Robolectric.buildActivity(StoreBrowserActivity.class, new Intent().putExtra("storeID", added.getTitle())).setup().get();
            androidx.recyclerview.widget.RecyclerView list = browser.findViewById(R.id.browser_list);
            idleUntil(() -> list.getChildCount() == 1);

            browser.findViewById(R.id.fab).performClick();
            Intent scan = shadowOf(browser).getNextStartedActivityForResult().intent;
            assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
            shadowOf(browser).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "hub,127.0.0.1"));
            // The launch ends when the hub's answer is taken (the hub cast), not when the hub gets the file: what is left
            // of it ran in the next test on a busy machine.
            SharedPreferences cast = browser.getSharedPreferences("workspaceHubPreference", 0);
            idleUntil(() -> "127.0.0.1".equals(cast.getString("castHubAddress", null)));

            String ica = new String(Base64.decode(new JSONObject(received.get(0)).getString("icafile"), Base64.DEFAULT), StandardCharsets.UTF_8);
            assertTrue(ica, ica.contains("Address="));
        } finally {
            store.stop();
            koin.context.KoinTestReset.stop();
        }
    }

    @Test
    @Config(application = CitrixApplication.class)
    public void aHubBeaconInRangeStartsTheStoresDesktopOnItsHubAndLosingItStopsTheSession() throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase();
        StoreHost store = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest")
                .withSetting("store.Guest.resources", "Desktop").start();
        try {
            StoreFrontStore added = StoreJobTest.addStore(store.baseUrl());
            Application app = RuntimeEnvironment.getApplication();
            // A device with Bluetooth LE; the hub and its hands-free launch switched on in the settings.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableWorkspaceHub", true)
                    .putBoolean("enableHandFree", true).commit();
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, HBService.class));
            BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
            beacons.removeAllRangeNotifiers(); // the library's manager outlives earlier tests' screens
            Activity browser = Robolectric.buildActivity(StoreBrowserActivity.class, new Intent().putExtra("storeID", added.getTitle())).setup().get();
            androidx.recyclerview.widget.RecyclerView list = browser.findViewById(R.id.browser_list);
            idleUntil(() -> list.getChildCount() == 1);

            // A scan as the beacon library reports it to the app's notifier: the hub's beacon (major
            // and minor carry 127.0.0.1) near, in the region the app ranges.
            Region region = beacons.getRangedRegions().iterator().next();
            Beacon near = new Beacon.Builder().setId1(region.getId1().toString()).setId2("32512").setId3("1").setRssi(-30).build();
            for (RangeNotifier notifier : beacons.getRangingNotifiers()) notifier.didRangeBeaconsInRegion(Arrays.asList(near), region);
            SharedPreferences cast = app.getSharedPreferences("workspaceHubPreference", 0);
            idleUntil(() -> "127.0.0.1".equals(cast.getString("castHubAddress", null)));
            String ica = new String(Base64.decode(new JSONObject(received.get(0)).getString("icafile"), Base64.DEFAULT), StandardCharsets.UTF_8);
            assertTrue(ica, ica.contains("Address="));

            // Scans without the beacon count the session down until it is stopped on the hub.
            for (int i = 0; i < 6; i++) {
                for (RangeNotifier notifier : beacons.getRangingNotifiers()) notifier.didRangeBeaconsInRegion(new ArrayList<>(), region);
            }
            idleUntil(() -> !stopped.isEmpty());
            assertEquals("/apps/com.pelvaro.Receiver/run/7 {\"token\":\"tok-7\"}", stopped.get(0));
            assertNull(cast.getString("castHubAddress", null));
        } finally {
            store.stop();
            koin.context.KoinTestReset.stop();
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void launchFilePostedToTheHubStartsTheSession() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light);
        CoordinatorLayout root = new CoordinatorLayout(activity);
        FloatingActionButton fab = new FloatingActionButton(activity);
        root.addView(fab);
        activity.setContentView(root);
        // The heartbeat service is left unbound here: its notification needs the app's launcher.
        shadowOf(activity.getApplication()).declareComponentUnbindable(new ComponentName(activity, HBService.class));

        final List<String> events = new ArrayList<>();
        IHubSession.HubSessionListener listener = new IHubSession.HubSessionListener() {
            public void onConnectionChanged(boolean ready) {
            }

            public void onConnectEvent(boolean success, IHubSession.ConnectEvent event) {
                events.add(success + " " + event);
            }
        };
        BeaconHubSession session = new BeaconHubSession(true, null, "127.0.0.1", activity, listener,
                "Desktop", fab, LogcatFactory.createLogger(Log.INFO, "BeaconRanger"));

        session.setAddress("[WFClient]\nAddress=10.0.0.1\n");
        for (int i = 0; i < 6000 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("[true HUB_LAUNCHED]", events.toString());
        String icaFile = new JSONObject(received.get(0)).getString("icafile");
        assertEquals("[WFClient]\nAddress=10.0.0.1\n",
                new String(Base64.decode(icaFile, Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("hub-4", BeaconHubSession.getServerInfo().sessionId);
        assertTrue(session.isReady());
    }
}
