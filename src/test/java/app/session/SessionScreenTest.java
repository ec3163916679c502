package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.hdx.client.CoverageTracker;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.SessionInitializer;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.ReceiverViewActivityMultiprocess;
import com.pelvaro.hdx.client.icaprofile.ProfileFactory;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.android.AndroidUtil;
import sessionhost.HostSession;
import sessionhost.SessionHost;
import sessionservice.SessionManager;

/**
 * The session screen: the session manager starts ReceiverViewActivity for a session it holds; the
 * activity builds its layout, its first layout pass starts the engine, the engine connects to the
 * stand-in session host on loopback and the host's drawing reaches the screen's canvas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionScreenTest {
    private SessionHost host;

    @Before
    public void startHost() throws Exception {
        host = new SessionHost("127.0.0.1", 0, 640, 480, null);
        host.start();
        CoverageTracker.registerUsage(this);
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    @Test
    public void sessionScreenConnectsAndShowsTheHostsFrame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager manager = SessionManager.getInstance();
        manager.init(app);
        manager.setApplication(app);
        Intent launch = new Intent().putExtra("IntentKeyIcaFile", "[WFClient]\r\nVersion=2\r\n[ApplicationServers]\r\n"
                + "Desktop=\r\n[Desktop]\r\nAddress=127.0.0.1:" + host.getPort() + "\r\nInitialProgram=#Desktop\r\n"
                + "EncryptionLevelSession=None\r\n");
        PropertySource profile = ProfileFactory.buildProfile(new String[0][], launch, null,
                name -> LogHelper.createLogger(4, 256L, name));

        // As the session manager holds a session before it starts its screen.
        SessionManagerClient client = SessionManagerClient.getInstance();
        SessionInitializer initializer = new SessionInitializer(manager, app);
        initializer.preEngineInit(launch, profile);
        Session session = initializer.createEngine(client.sessions, 7);
        AndroidUtil.startSessionActivity(manager, 7, launch);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReceiverViewActivityMultiprocess.class.getName(), started.getComponent().getClassName());

        ReceiverViewActivity screen = Robolectric.buildActivity(ReceiverViewActivityMultiprocess.class, started)
                .setup().get();
        assertNotNull("the screen built no layout", screen.displayFlags);
        for (int i = 0; i < 400 && !drawn(screen, 0x204080); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        HostSession served = host.getSession();
        assertTrue("the screen's engine did not connect (" + (served == null ? "no connection" : served.ended) + ")",
                served != null && served.connected);
        assertTrue("the host's frame did not reach the screen", drawn(screen, 0x204080));
        assertTrue(session.hasStack());
    }

    private static boolean drawn(ReceiverViewActivity screen, int rgb) {
        IReadFrameBuffer frame = screen.displayFlags.getFlipChain().readFrameBuffer(false);
        int[] pixels = frame.getBasePixels();
        int at = 5 * frame.getWidth() + 5;
        return pixels != null && frame.getWidth() > 5 && at < pixels.length && (pixels[at] & 0xFFFFFF) == rgb;
    }
}
