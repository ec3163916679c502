package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.SessionInitializer;
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.ClientAlertDialog;
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.DialogActivity;
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.DialogQueue;
import com.pelvaro.hdx.client.icaprofile.ProfileFactory;
import com.pelvaro.hdx.client.session.Session;

import java.time.Duration;

import dialogs.SimpleDialog;
import engine.IcaEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import sessionservice.SessionManager;

/**
 * A session's dialog queued while the app is away shows once the app comes back: the process
 * lifecycle (started by the manifest's lifecycle-process provider) tells the session's dialog
 * queue, which opens DialogActivity for what it holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogQueueTest {
    @Test
    public void dialogQueuedInTheBackgroundShowsOnDialogActivityWhenTheAppReturns() throws Exception {
        // The system creates the manifest's providers as the app's process starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.pelvaro.Receiver.lifecycle-process");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.touchscreen", true);
        SessionManager manager = SessionManager.getInstance();
        // Each test is a new app run; the session manager keeps the first context it is given.
        java.lang.reflect.Field context = SessionManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(manager, null);
        manager.init(app);
        manager.setApplication(app);
        Intent launch = new Intent().putExtra("IntentKeyIcaFile", "[WFClient]\r\nVersion=2\r\n[ApplicationServers]\r\nDesktop=\r\n[Desktop]\r\nAddress=127.0.0.1:1\r\n");
        SessionInitializer initializer = new SessionInitializer(manager, app);
        initializer.preEngineInit(launch, ProfileFactory.buildProfile(new String[0][], launch, null, name -> LogHelper.createLogger(4, 256L, name)));
        Session session = initializer.createEngine(SessionManagerClient.getInstance().sessions, 11);
        session.getConfig().setTouchEnabled(true); // the queue holds the dialogs of touch sessions
        DialogQueue queue = session.getWindowManager().getDialogManager();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        queue.queueAlertDialog(alert("first"));
        ActivityController<DialogActivity> shown = Robolectric.buildActivity(DialogActivity.class, nextStarted(app)).setup();
        drain(app);

        // The app goes to the background; a dialog queued then waits.
        shown.pause().stop();
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        queue.queueAlertDialog(alert("queued while away"));
        drain(app);

        screen.start().resume(); // the app comes back
        ActivityController<DialogActivity> again = Robolectric.buildActivity(DialogActivity.class, nextStarted(app)).setup();
        TextView message = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
        assertEquals("queued while away", message.getText().toString());

        // The app leaves for good, so that the process lifecycle (static here) is stopped for later tests.
        again.pause().stop().destroy();
        screen.pause().stop().destroy();
        shown.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SessionManagerClient.getInstance().removeSession("11");
    }

    /** A session thread queues a dialog while DialogActivity walks the queue: the walk goes on, and that dialog shows next. */
    @Test
    public void dialogQueuedWhileTheQueueIsShownShowsNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field context = SessionManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(SessionManager.getInstance(), app);
        SessionManager.getInstance().setApplication(app);
        Session session = new Session();
        session.getConfig().setEngine(new IcaEngine(null, false, false, true, false));
        session.getConfig().setTouchEnabled(true);
        SessionInitializer initializer = new SessionInitializer(SessionManager.getInstance(), app);
        initializer.setSession(session);
        SessionSlot slot = new SessionSlot();
        slot.setClient(initializer);
        SessionManagerClient.getInstance().sessions.put("0", slot);
        DialogQueue queue = session.getWindowManager().getDialogManager();
        queue.queueSimpleDialog(new SimpleDialog() {
            @Override
            public void show(Activity activity) {
                Thread sessionThread = new Thread(() -> queue.queueAlertDialog(alert("queued meanwhile")));
                sessionThread.start();
                try {
                    sessionThread.join(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        queue.queueAlertDialog(alert("second"));

        ActivityController<DialogActivity> shown = Robolectric.buildActivity(DialogActivity.class, new Intent().putExtra("session_id", 0)).setup();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
        assertEquals("queued meanwhile", message.getText().toString());
        shown.pause().stop().destroy();
        SessionManagerClient.getInstance().sessions.remove("0");
    }

    private static ClientAlertDialog alert(String text) {
        ClientAlertDialog alert = new ClientAlertDialog();
        alert.setMessage(text);
        return alert;
    }

    /** The next activity the app starts (the queue starts it from a thread of its own). */
    private static Intent nextStarted(Application app) throws Exception {
        Intent started = null;
        for (int i = 0; i < 6000 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the dialog queue opened no DialogActivity", started);
        assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static void drain(Application app) throws Exception {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }
}
