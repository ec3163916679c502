package app.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import alradex.ProcessMapper;
import com.pelvaro.hdx.client.gui.ReceiverViewActivityMultiprocess;
import sessionservice.SessionManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionProcessTest {
    /**
     * Only the process that the manifest gives the session screen is the session process, the one
     * a session's end may end; the app's main process is not.
     */
    @Test
    public void onlyTheSessionScreensProcessIsTheSessionProcess() {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager manager = SessionManager.getInstance();
        manager.setApplication(app);
        manager.init(app);
        assertFalse(AndroidUtil.isSessionProcess(manager));

        ActivityManager.RunningAppProcessInfo session = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":wfica", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(session));
        assertTrue(AndroidUtil.isSessionProcess(manager));
    }

    /**
     * The session manager's process table holds the manifest's session processes, the session
     * screen's among them, and not the app's main process.
     */
    @Test
    public void sessionManagerKnowsTheManifestsSessionProcesses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager manager = SessionManager.getInstance();
        manager.setApplication(app);
        manager.init(app);
        new ProcessMapper().initProcess();
        String screen = app.getPackageManager().getActivityInfo(
                new ComponentName(app, ReceiverViewActivityMultiprocess.class), 0).processName;
        assertTrue(ProcessMapper.isAlraDex(screen));
        assertFalse(ProcessMapper.isAlraDex(app.getPackageName()));
    }
}
