/*
 * Process-wide singleton holding the application, the first context given to init, and whether the
 * session manager is enabled. launch queues each request on a shared background HandlerThread.
 * There the process monitor launches the intent, the requesting activity is finished, and
 * closeIfNotRequired runs. cleanup shuts down the client and the core and quits that thread, so a
 * later launch starts a fresh one. getPreferenceStore builds stores from the stored context, so
 * init must run first.
 */
package sessionservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import app.logging2.Logger2;
import app.session.SessionManagerClient;
import display.DeviceUtils;

import com.pelvaro.client.sessionmanager.sessionManagerMaster.SessionManagerCore;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferences;
import com.pelvaro.hdx.client.HdxUtil;

public class SessionManager {
    private static String TAG = "SessionManager";

    private static SessionManager instance = null;
    private Application application;

    private Context context;
    private static HandlerThread cleanupThread;
    private static Handler handler;

    /**
     * Defaults to true until the first init that receives a context replaces it.
     */
    protected static boolean enabled = true;

    private SessionManager() {

    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public static boolean isEnabled() {
        return SessionManager.enabled;
    }

    /**
     * Reads the static instance, so getInstance must have been called before a queued task runs. A
     * failed launch is only logged: the activity is still finished and closeIfNotRequired still
     * runs.
     */
    private static void runLaunch(Intent intent, Activity activity) {
        try {
            instance.getProcessMonitor().launch(intent);
        } catch (Exception e) {
            Logger2.warn(TAG, "Error message : " + Logger2.getStackTraceString(e));
        }
        if (activity != null) {
            activity.finish();
        }
        instance.getProcessMonitor().closeIfNotRequired();
    }

    /**
     * All calls share one HandlerThread, started on first use and again after cleanup has quit it.
     */
    public static void launch(final Activity activity, final Intent intent) {

        Runnable launchTask = () -> runLaunch(intent, activity);

        if (cleanupThread == null) {
            cleanupThread = new HandlerThread("LaunchICA");
            cleanupThread.start();
            handler = new Handler(cleanupThread.getLooper());
        }
        handler.post(launchTask);
    }

    /**
     * Quitting drops tasks still queued on the old looper. Nulling the thread makes the next
     * launch create a new HandlerThread and Handler.
     */
    public void cleanup() {
        Logger2.debug(TAG, "cleanup: ");
        SessionManagerClient.shutdown();
        SessionManagerCore.stopAll();
        if (cleanupThread != null) {
            cleanupThread.quit();
            cleanupThread = null;
        }
    }

    public Application getApplication() {
        return this.application;
    }

    synchronized public Context getContext() {
        return context;
    }

    public SessionManagerClient getProcessMonitor() {
        return SessionManagerClient.getInstance();
    }

    public SessionManagerCore getSessionMaster() {
        return SessionManagerCore.getInstance();
    }

    /**
     * Uses the context stored by init; before init that context is null.
     */
    public MultiprocessPreferences getPreferenceStore(String spKey ) {
        return MultiprocessPreferenceHelper.getPreferences(context, spKey);
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public static int getVersion() {
        return 1;
    }

    /**
     * Only the first non-null context is kept and later calls are ignored, so enabled is computed
     * once: true only when legacy mode is on and isArcDevice holds. A call with null leaves
     * context unset, so a later call can still set it.
     */
    synchronized public void init(Context context) {
        if (this.context == null) {
            this.context = context;

            SessionManager.enabled = HdxUtil.isLegacyMode() && DeviceUtils.isArcDevice(context);
        }
    }

}
