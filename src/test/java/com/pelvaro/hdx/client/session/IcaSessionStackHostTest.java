package com.pelvaro.hdx.client.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.gui.DialogManager;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.ViewportInfoView;
import com.pelvaro.hdx.client.icaprofile.ProfileFactory;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.input.KeyMouseDispatcher;
import cursor.CursorLocation;
import engine.IcaEngine;
import eventqueue.EventQueue;
import geometry.CursorPosition;
import launch.LaunchConfig;
import reconnect.ReconnectController;
import sessionhost.HostSession;
import testpeer.SessionHostRule;
import sessionservice.SessionManager;

/**
 * A session stack that IcaSessionFactory builds from a launch file's profile connects over plain
 * TCP to the stand-in session host on loopback and goes through the protocol's opening exchange:
 * detect string, init request, the client's init responses, init connect and its response; then
 * the host's thinwire init and solid fills reach the view's frame buffer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IcaSessionStackHostTest {
    @Rule
    public final SessionHostRule host = new SessionHostRule();


    private static HostSession waitForConnect(SessionHostRule host) throws InterruptedException {
        for (int i = 0; i < 2400; i++) {
            HostSession s = host.getSession();
            if (s != null && (s.connected || s.ended != null)) {
                return s;
            }
            Thread.sleep(25);
        }
        return host.getSession();
    }

    /** Launches a session against the host as the app wires one; returns the view it draws into. */
    private ViewportInfoView launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // As the app's launchers do, the session manager gets the application too: the engine's
        // launch events bring up the session manager client, whose start needs it.
        SessionManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        SessionManager.getInstance().init(context);
        Intent launch = new Intent().putExtra("IntentKeyIcaFile", host.desktopIca()
                + "EncryptionLevelSession=None\r\n");
        PropertySource profile = ProfileFactory.buildProfile(new String[0][], launch, null,
                name -> LogHelper.createLogger(4, 256L, name));
        LaunchConfig launchConfig = new LaunchConfig(context);
        launchConfig.readIntent(launch);
        launchConfig.load();

        // As the launch wires a session: its config, the dialog manager that logs its errors and
        // follows its progress, the view it draws into and the input dispatcher.
        Session session = new Session();
        session.setProfile(profile);
        SessionConfig config = session.getConfig();
        config.setProfile(profile);
        config.setLaunchConfig(launchConfig);
        config.setEngine(new IcaEngine("test", false, false, false, false));
        Handler handler = new Handler(Looper.getMainLooper());
        DialogManager dialogs = new DialogManager(context, handler, null, dialog -> { }, session.getWindowManager());
        ViewportInfoView view = new ViewportInfoView(new CursorLocation() {
            @Override public void moveTo(int x, int y) { }
            @Override public void getPosition(CursorPosition into) { }
        });
        view.resizeViewSize(640, 480);

        IcaSessionStack stack = IcaSessionFactory.connect(profile, new SessionComponents(view, dialogs, dialogs),
                new ReconnectController(session, profile, handler, context), config);
        stack.setLaunchInfo(session);
        stack.registerHidDispatcher(new KeyMouseDispatcher(EventQueue.Task::dispatch, view));
        stack.attachContext(context, Robolectric.buildActivity(ReceiverViewActivity.class).get());
        stack.startSession(false);
        return view;
    }

    @Test
    public void stackCompletesTheOpeningExchangeWithTheHost() throws Exception {
        launch();
        HostSession served = waitForConnect(host);
        assertTrue("the host saw no connection", served != null);
        assertTrue("the client did not answer init connect (" + served.ended + ")", served.connected);
        assertFalse("the client's init responses named no virtual channel", served.channels.isEmpty());
    }

    @Test
    public void hostsSolidFillReachesTheFrameBuffer() throws Exception {
        ViewportInfoView view = launch();
        // The host's first redraw fills its whole desktop with its background colour.
        for (int i = 0; i < 2400 && !drawn(view, 0x204080); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        HostSession served = host.getSession();
        IReadFrameBuffer frame = view.getFlipChain().readFrameBuffer(false);
        assertTrue("thinwire drew nothing (" + (served == null ? "no session" : served.ended) + "; frame "
                + frame.getWidth() + "x" + frame.getHeight() + ")", drawn(view, 0x204080));
    }

    private static boolean drawn(ViewportInfoView view, int rgb) {
        IReadFrameBuffer frame = view.getFlipChain().readFrameBuffer(false);
        int[] pixels = frame.getBasePixels();
        int at = 5 * frame.getWidth() + 5;
        return pixels != null && frame.getWidth() > 5 && at < pixels.length && (pixels[at] & 0xFFFFFF) == rgb;
    }
}
