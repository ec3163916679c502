package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pelvaro.hdx.client.MimeHandler.IcaFileHandler;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.ReceiverViewActivityMultiprocess;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import sessionhost.HostSession;
import testpeer.SessionHostRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IcaFileLaunchTest {
    @Rule
    public final SessionHostRule host = new SessionHostRule();

    /** Each test is a new app run: the sessions that earlier tests left would refuse its launch as a second session. */
    @Before
    public void endEarlierSessions() {
        koin.context.KoinTestReset.endEarlierSessions();
    }

    /** The test's sessions end before its host stops. */
    @After
    public void endSessions() {
        koin.context.KoinTestReset.endEarlierSessions();
    }

    /** Opens a launch file for the host as the system does; returns the session screen's intent. */
    private Intent openIcaFile() throws Exception {
        return openIcaFile(host.desktopIca());
    }

    private Intent openIcaFile(String text) throws Exception {
        open(text);
        return followToScreen();
    }

    private void open(String text) throws Exception {
        File ica = File.createTempFile("launch", ".ica");
        Files.write(ica.toPath(), text.getBytes("UTF-8"));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(ica), "application/x-ica");
        Robolectric.buildActivity(IcaFileHandler.class, view).setup();
    }

    /** Starts each activity the app asks for until it asks for the session screen; returns that intent. */
    private Intent followToScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent screen = null;
        for (int i = 0; i < 2400 && screen == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            if (next.getComponent().getClassName().equals(ReceiverViewActivityMultiprocess.class.getName())) {
                screen = next;
            } else {
                // The launcher activity hands the file to the session manager.
                Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
            }
        }
        assertNotNull("the session screen was not started", screen);
        return screen;
    }

    /** Runs the main looper until the host's session is connected, or ended, for up to a minute. */
    private void waitForHost(boolean ended) throws Exception {
        for (int i = 0; i < 2400 && (host.getSession() == null || (ended ? host.getSession().ended == null : !host.getSession().connected)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * An .ica file opened as the system opens one (a VIEW intent to IcaFileHandler) goes through the
     * launcher activity and the session manager, which holds a session with the file's profile and
     * starts the session screen for it.
     */
    @Test
    public void icaFileReachesTheSessionScreen() throws Exception {
        Intent screen = openIcaFile();
        Session session = SessionManagerClient.getInstance().getSessionConnection(screen.getStringExtra("sessionID"));
        assertEquals("127.0.0.1:" + host.getPort(), session.getProfile().getProperty("Address"));

        // The screen's first layout pass starts the engine, which connects to the host.
        Robolectric.buildActivity(ReceiverViewActivityMultiprocess.class, screen).setup();
        waitForHost(false);
        HostSession served = host.getSession();
        assertTrue("the session did not connect (" + (served == null ? "no connection" : served.ended) + ")",
                served != null && served.connected);
    }

    /** The session screen started with a launch file (a store launch's screen) hands it to the session manager. */
    @Test
    public void screenStartedWithALaunchFileGetsItsSession() throws Exception {
        Robolectric.buildActivity(ReceiverViewActivity.class, new Intent().putExtra("IntentKeyIcaFile", host.desktopIca())).setup();
        String id = followToScreen().getStringExtra("sessionID");
        Session session = SessionManagerClient.getInstance().getSessionConnection(id);
        assertEquals("127.0.0.1:" + host.getPort(), session.getProfile().getProperty("Address"));
        SessionManagerClient.getInstance().removeSession(id); // the process holds one session at a time
    }

    /** A setting saved in the app's multiprocess preferences (from any process) reaches the launched session's profile. */
    @Test
    public void savedSettingReachesTheSessionsProfile() throws Exception {
        MultiprocessPreferenceHelper.getPreferences(RuntimeEnvironment.getApplication(), "HDX").putBoolean("askBeforeExiting", true);
        String id = openIcaFile().getStringExtra("sessionID");
        PropertySource profile = SessionManagerClient.getInstance().getSessionConnection(id).getProfile();
        assertTrue(PropertySource.PropertyReader.getBoolean(profile, ICAProfile.askBeforeExitingKey, false));
        SessionManagerClient.getInstance().removeSession(id);
    }

    /**
     * A published program of the same sharing key, opened while the desktop's session runs, starts
     * in that session (the host is asked to launch it) instead of a session of its own.
     */
    @Test
    public void programOfTheSameSharingKeyStartsInTheRunningSession() throws Exception {
        String ica = host.desktopIca() + "SessionSharingKey=farm-alice\r\n";
        Intent screen = openIcaFile(ica);
        Robolectric.buildActivity(ReceiverViewActivityMultiprocess.class, screen).setup();
        waitForHost(false);
        Session session = SessionManagerClient.getInstance().getSessionConnection(screen.getStringExtra("sessionID"));
        for (int i = 0; i < 2400 && !session.isLoggedOn(); i++) {
            Thread.sleep(25);
        }

        open(ica.replace("#Desktop", "#Notepad"));
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 2400 && host.getSession().launched.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) { // the launcher activity hands the file to the session manager
                Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
            }
        }
        assertEquals("[#\"Notepad\"]", host.getSession().launched.toString());
        assertEquals(1, SessionManagerClient.getInstance().sessions.size());
        session.disconnect(); // its end drops it from the session manager
        SessionScreenTest.waitFor(() -> !SessionManagerClient.getInstance().hasSessions());
    }
}
