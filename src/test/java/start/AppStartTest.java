package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.ui.activities.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

import sessionhost.SessionHost;
import storehost.StoreHost;

/** The start as a device runs it: the manifest's Application, then the activity marked as launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After public void stop() { koin.context.KoinTestReset.stop(); }

    @Test
    public void bootsTheApplicationAndShowsTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, CitrixApplication.getApplication());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);

        Activity launcher = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertNotNull(launcher.findViewById(R.id.splash_status));
    }

    /**
     * The start's steps against the stand-ins' PNAgent store: the log-on dialog's fields (no ids) typed by their hints,
     * their errors printed, a wrong password refused, the apps listed; the settings scrolled to Report an issue, which
     * opens (the app's icon), Rate the app hands the store page to another app and the walk goes on; a launch offers the host
     * the drive-mapping channel (storage mounted), and keys typed before any tap reach it. A fresh install's
     * Advanced page shows "Enable clipboard" as the app keeps it (off), so one click turns the session's clipboard
     * channel on: the host's text lands on the device's clipboard, and a copy step's text reaches the host.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as ./start.sh runs it: under legacy graphics keys reached the session without the window focus
    public void stepsLogOnToThePnaStoreScrollTheSettingsAndLaunchWithMountedStorage() throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase(); // a fresh install: the launcher opens the welcome screen
        koin.context.KoinTestReset.endEarlierSessions();
        SessionHost session = new SessionHost("127.0.0.1", 0, 320, 400, "from the host");
        session.start();
        StoreHost store = new StoreHost(0, new File("stubs/storehost/data")).withSetting("session.port", String.valueOf(session.getPort())).start();
        String address = store.baseUrl() + "Citrix/Legacy/";
        // Each round waits for what the app shows when its work is done (the launcher's routing, the site's answers and the
        // session's come later on a busy machine).
        System.setProperty("start.steps", "idle welcome_address\nflags-off " + address + "\ntype welcome_address " + address + "\nclick welcome_add\nidle Log On\n"
                + "click Log On\ntype User name alice\ntype Password wrong\ntype Domain local\nclick Log On\nidle Logon failed\n"
                + "type User name alice\ntype Password s3cret\ntype Domain local\nclick Log On\nidle Notepad\n"
                + "click Settings\nscroll Advanced\nclick Advanced\nclick Enable clipboard\nback\nscroll Report an issue\nclick Report an issue\nidle\nback\n"
                + "scroll Rate the app\nclick Rate the app\nback\nclick Notepad\nidle Session gestures\nclick OK\nkey hello\nidle from the host\ncopy from the device\n");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(printed, true));
        AppStart start = new AppStart();
        try {
            start.run();
            // The host gets the keys and the copy over the session later on a busy machine.
            for (int i = 0; i < 600 && !typedAndCopied(session); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        } finally {
            // The app leaves, so that the process lifecycle (static here; the start created its provider) is stopped for later tests.
            for (ActivityController<? extends Activity> c : start.started) if (!c.get().isDestroyed()) c.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.setOut(console);
            System.clearProperty("start.steps");
            store.stop();
            session.stop();
        }
        String screens = printed.toString();
        assertTrue(screens.contains("hint=\"User name\" error=\"Enter your user name\""));
        assertTrue(screens.contains("Logon failed"));
        assertTrue(screens.contains("#res_tv_title \"Notepad\""));
        assertTrue(screens.contains("#title \"Report an issue\""));
        assertTrue(screens.contains("SupportActivity\n"));
        assertTrue(session.getSession().channels.containsKey("CDMVirtualDr"));
        String advanced = screens.substring(screens.indexOf("after 'click Advanced'")).split("\n== after")[0];
        assertTrue(advanced.matches("(?s).*\"Enable clipboard\"\\s+LinearLayout #widget_frame\\s+AppCompatCheckBox #checkbox \\[ ].*"));
        assertTrue(session.getSession().channels.containsKey("ClipboardVir"));
        assertTrue(screens.contains("clipboard: \"from the host\""));
        assertEquals("from the device", session.getSession().clientClipboard);
        assertTrue(screens.contains("handed to another app: market://details?id=" + RuntimeEnvironment.getApplication().getPackageName()));
        // The session screen's window has the focus once the gesture prompt closes: the keys typed before any tap grow the host's bar.
        assertTrue(session.getSession().lastDrawn.stream().anyMatch(r -> r[1] == 400 - 40 && r[2] == 12 * "hello".length()));
    }

    /** Whether the host has the device's copy, and the bar that the keys typed grow at the bottom left. */
    private static boolean typedAndCopied(SessionHost session) {
        sessionhost.HostSession served = session.getSession();
        return served != null && "from the device".equals(served.clientClipboard)
                && served.lastDrawn.stream().anyMatch(r -> r[1] == 400 - 40 && r[2] == 12 * "hello".length());
    }
}
