package app.session;

import static app.session.SessionScreenTest.drawn;
import static app.session.SessionScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelvaro.client.hdxcast.HubConnection;
import com.pelvaro.client.pasdk.beacon.BeaconHubSession;
import com.pelvaro.client.pasdk.beacon.IHubSession;
import com.pelvaro.client.pasdk.beacon.LogcatFactory;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.SessionInitializer;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.ReceiverViewActivityMultiprocess;
import com.pelvaro.hdx.client.icaprofile.ProfileFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.android.AndroidUtil;
import sessionservice.SessionManager;
import testpeer.SessionHostRule;

/**
 * Casting: once a hub session (as a QR code or beacon starts it) holds a hub, a session screen
 * casts to that hub. The hub is a loopback peer on the ports the code fixes: its setup service
 * (55555) and its display port (1494), where the screen, keyboard and mouse channels connect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HubCastingTest {
    @Rule
    public final SessionHostRule host = new SessionHostRule();

    @Test
    public void theHubOfAHubSessionGetsTheSessionScreenAndItsKeysAndPointerReachTheHost() throws Exception {
        HttpServer hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 55555), 0);
        hub.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/device-details.xml")
                    ? "<root><SSL>0</SSL><friendlyName>Room 4</friendlyName><specVersion>1.6</specVersion><UDN>uuid:hub-4</UDN></root>"
                    : path.equals("/apps/com.pelvaro.CitrixCasting") ? "<app><width>640</width><height>480</height><pin>1</pin><token>http://127.0.0.1/apps/com.pelvaro.CitrixCasting/run</token></app>"
                    : "<session><token>tok-7</token></session>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        hub.start();
        Application app = RuntimeEnvironment.getApplication();
        // The heartbeat services stay unbound: their notifications need the app's launcher.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, com.pelvaro.client.pasdk.beacon.heartbeat.HBService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, com.pelvaro.client.hdxcast.heartbeat.HBService.class));
        ActivityController<ReceiverViewActivityMultiprocess> screen = null;
        try (ServerSocket display = new ServerSocket(1494, 5, InetAddress.getLoopbackAddress())) {
            Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
            browser.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light);
            CoordinatorLayout root = new CoordinatorLayout(browser);
            FloatingActionButton fab = new FloatingActionButton(browser);
            root.addView(fab);
            browser.setContentView(root);
            final boolean[] launched = {false};
            BeaconHubSession hubSession = new BeaconHubSession(true, null, "127.0.0.1", browser, new IHubSession.HubSessionListener() {
                public void onConnectionChanged(boolean ready) {
                }

                public void onConnectEvent(boolean success, IHubSession.ConnectEvent event) {
                    launched[0] = success;
                }
            }, "Desktop", fab, LogcatFactory.createLogger(Log.INFO, "BeaconRanger"));
            hubSession.setAddress("[WFClient]\nAddress=10.0.0.1\n");
            waitFor(() -> launched[0]);

            // The hub's side of the display port: screen, keyboard and mouse connect in turn; the mouse
            // channel's start command and cursor request, then its capture request, are each answered yes.
            Socket[] channels = new Socket[3];
            Thread peer = new Thread(() -> {
                try {
                    for (int i = 0; i < 3; i++) channels[i] = display.accept();
                    DataInputStream mouseIn = new DataInputStream(channels[2].getInputStream());
                    mouseIn.readFully(new byte[9 + 10]);
                    channels[2].getOutputStream().write(new byte[] {2, 0, 0, 0, 2, 0, 0, 0, 2, 1});
                    mouseIn.readFully(new byte[10]);
                    channels[2].getOutputStream().write(new byte[] {2, 0, 0, 0, 2, 0, 0, 0, 4, 1});
                } catch (java.io.IOException e) {
                    Log.e("HubCastingTest", "hub peer", e);
                }
            });
            peer.start();
            screen = openSessionScreen(app);
            waitFor(() -> HubConnection.HubConnectionFactory.isActive());
            assertTrue("the session screen did not cast to the hub", HubConnection.HubConnectionFactory.isActive());
            assertEquals(480, HubConnection.HubConnectionFactory.getInstance().getState());

            // A key typed at the hub (command 8, flags 0: down, key 'h') grows the host's bar.
            ReceiverViewActivity shown = screen.get();
            channels[1].getOutputStream().write(new byte[] {8, 0, 0, 0, 0, 0, 'h', 0});
            waitFor(() -> !drawn(shown, 15, 455, 0x204080));
            assertFalse("the hub's key did not reach the host", drawn(shown, 15, 455, 0x204080));

            // A click at the hub (command 13 at 320,240 of its 640x480: left down, then up) puts the host's marker there.
            channels[2].getOutputStream().write(new byte[] {8, 13, 64, 1, (byte) 240, 0, 2, 0, 8, 13, 64, 1, (byte) 240, 0, 4, 0});
            waitFor(() -> drawn(shown, 320, 240, 0xE0C020));
            assertTrue("the hub's click did not reach the host", drawn(shown, 320, 240, 0xE0C020));
        } finally {
            if (screen != null) {
                screen.get().exitSession(true);
                screen.destroy();
            }
            hub.stop(0);
        }
        assertFalse("the cast outlived its session screen", HubConnection.HubConnectionFactory.isActive());
    }

    /** A session against the stand-in host, and its screen, as the session manager starts them. */
    private ActivityController<ReceiverViewActivityMultiprocess> openSessionScreen(Application app) throws Exception {
        SessionManager manager = SessionManager.getInstance();
        manager.init(app);
        manager.setApplication(app);
        Intent launch = new Intent().putExtra("IntentKeyIcaFile", host.desktopIca() + "EncryptionLevelSession=None\r\n");
        SessionInitializer initializer = new SessionInitializer(manager, app);
        initializer.preEngineInit(launch, ProfileFactory.buildProfile(new String[0][], launch, null,
                name -> LogHelper.createLogger(4, 256L, name)));
        initializer.createEngine(SessionManagerClient.getInstance().sessions, 7);
        AndroidUtil.startSessionActivity(manager, 7, launch);
        ActivityController<ReceiverViewActivityMultiprocess> screen = Robolectric.buildActivity(
                ReceiverViewActivityMultiprocess.class, shadowOf(app).getNextStartedActivity()).setup().windowFocusChanged(true);
        waitFor(() -> drawn(screen.get(), 5, 5, 0x204080));
        return screen;
    }
}
