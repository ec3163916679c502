package com.pelvaro.hdx.client.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.gui.DialogManager;
import com.pelvaro.hdx.client.gui.ViewportInfoView;
import com.pelvaro.hdx.client.icaprofile.ProfileFactory;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cursor.CursorLocation;
import engine.IcaEngine;
import geometry.CursorPosition;
import launch.LaunchConfig;
import reconnect.ReconnectController;
import sessionhost.HostSession;
import sessionhost.SessionHost;
import sessionservice.SessionManager;

/**
 * A session stack that IcaSessionFactory builds from a launch file's profile connects over plain
 * TCP to the stand-in session host on loopback and goes through the protocol's opening exchange.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IcaSessionStackHostTest {
    private SessionHost host;
    private IcaSessionStack stack;

    @Before
    public void startHost() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // The session process ends when its last transport ends; the test keeps it alive.
        com.pelvaro.hdx.client.CoverageTracker.registerUsage(this);
        host = new SessionHost("127.0.0.1", 0, false, 640, 480, null);
        host.start();
    }

    @After
    public void stop() throws Exception {
        if (stack != null) {
            stack.joinAndInterruptDrivers();
        }
        host.stop();
    }


    private static HostSession waitFor(SessionHost host, java.util.function.Predicate<HostSession> done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            HostSession s = host.getSession();
            if (s != null && done.test(s)) {
                return s;
            }
            Thread.sleep(25);
        }
        return host.getSession();
    }

    @Test
    public void stackCompletesTheOpeningExchangeWithTheHost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager.getInstance().init(context);
        Intent launch = new Intent().putExtra("IntentKeyIcaFile", "[WFClient]\r\nVersion=2\r\n[ApplicationServers]\r\n"
                + "Desktop=\r\n[Desktop]\r\nAddress=127.0.0.1:" + host.getPort() + "\r\nInitialProgram=#Desktop\r\n");
        PropertySource profile = ProfileFactory.buildProfile(new String[0][], launch, null,
                name -> LogHelper.createLogger(4, 256L, name));
        LaunchConfig launchConfig = new LaunchConfig(context);
        launchConfig.readIntent(launch);
        launchConfig.load();

        Session session = new Session();
        session.setProfile(profile);
        SessionConfig config = session.getConfig();
        config.setProfile(profile);
        config.setLaunchConfig(launchConfig);
        config.setEngine(new IcaEngine("test", false, false, false, false));
        Handler handler = new Handler(Looper.getMainLooper());

        // As the launch wires it: the dialog manager logs the session's errors and follows its
        // progress; the stack gets the app context before it starts.
        DialogManager dialogs = new DialogManager(context, handler, null, dialog -> { }, session.getWindowManager());
        ViewportInfoView view = new ViewportInfoView(new CursorLocation() {
            @Override public void moveTo(int x, int y) { }
            @Override public void getPosition(CursorPosition into) { }
        });
        view.resizeViewSize(640, 480);
        stack = IcaSessionFactory.connect(profile, new SessionComponents(view, dialogs, dialogs),
                new ReconnectController(session, profile, handler, context), config);
        stack.setLaunchInfo(session);
        stack.attachContext(context, null);
        stack.startSession(false);

        HostSession served = waitFor(host, s -> s.connected || s.ended != null);
        assertTrue("host saw no connection", served != null);
        assertEquals(null, served.ended);
        assertTrue("the client did not answer init connect", served.connected);
        assertTrue("no thinwire channel announced: " + served.channels, served.channels.containsKey("Thinwire"));
    }
}
