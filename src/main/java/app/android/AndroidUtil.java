/*
 * Static helpers that wrap Android platform calls for the session manager, so callers pass plain
 * listeners, handlers and intents instead of working with platform callback types. Two methods
 * scan the app's own manifest activities by their metadata flags: one picks the default process
 * name, the other fills a caller-owned map of process slots keyed by stripped process name. The
 * launch helpers build intents aimed at ReceiverViewActivityMultiprocess or at a caller-given
 * class, and nest the caller's intent under EXTRA_INTENT. The only shared state is the static flag
 * that lets the WebView data-directory suffix be applied once per process.
 */
package app.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.webkit.WebView;
import android.widget.Toast;

import app.logging2.Logger2;
import app.session2.ProcessUtils;

import display.DeviceUtils;

import com.pelvaro.hdx.client.gui.ReceiverViewActivityMultiprocess;

import receiver.ipc.BinderFilter;
import receiver.ipc.MessageHandler;
import receiver.ipc.ServiceConnectionListener;

import alradex.ProcessSlot;
import sessionservice.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidUtil {
    /**
     * Set once the WebView suffix has been applied; being static, it lasts for the life of the
     * process and turns every later call into a no-op.
     */
    private static boolean dataDirectorySet;

    /**
     * Adapts a ServiceConnectionListener to the platform callback type by forwarding each of the
     * four callbacks with the same arguments; the returned object is what both bindService and
     * unbindService must receive.
     */
    public static ServiceConnection createServiceConnection(final ServiceConnectionListener listener) {
        return new ServiceConnection() {
            public void onBindingDied(ComponentName componentName) {
                listener.onBindingDied(componentName);
            }

            public void onNullBinding(ComponentName componentName) {
                listener.onNullBinding(componentName);
            }

            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                listener.onServiceConnected(componentName, iBinder);
            }

            public void onServiceDisconnected(ComponentName componentName) {
                listener.onServiceDisconnected(componentName);
            }
        };
    }

    /**
     * Binds through the Application context, so the binding is not tied to any activity's
     * lifetime; the platform's boolean result is passed back unchanged.
     */
    public static boolean bindService(Application application, Intent intent, ServiceConnection serviceConnection, int flags) {
        return application.bindService(intent, serviceConnection, flags);
    }

    public static void startService(Application application, Intent intent) {
        application.startService(intent);
    }

    public static void unbindService(Application application, ServiceConnection serviceConnection) {
        application.unbindService(serviceConnection);
    }

    /**
     * The handler runs on the given thread's looper, so the thread must already be started; the
     * base handleMessage runs first and then the MessageHandler sees every message.
     */
    public static Handler createMessageHandler(HandlerThread handlerThread, final MessageHandler messageHandler) {
        return new Handler(handlerThread.getLooper()) {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                messageHandler.handleMessage(message);
            }
        };
    }

    /**
     * Returned unstarted; call start() before handing it to createMessageHandler.
     */
    public static HandlerThread createHandlerThread(String name) {
        return new HandlerThread(name);
    }

    /**
     * A random (version 4) UUID in its canonical 36-character text form.
     */
    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    public static int getProcessId() {
        return android.os.Process.myPid();
    }

    public static void killProcess(int pid) {
        android.os.Process.killProcess(pid);
    }

    /**
     * Returns the stripped process name of the first manifest activity, in the order
     * getPackageInfo lists them, whose metadata sets the default-process flag; activities without
     * metadata are skipped. Returns null when no activity is marked or when the package lookup
     * fails, which is logged.
     */
    public static String findDefaultProcessName(SessionManager sessionManager) {
        String str = null;
        try {
            for (ActivityInfo activityInfo : sessionManager.getContext().getPackageManager().getPackageInfo(sessionManager.getContext().getPackageName(), 16513).activities) {
                Bundle bundle = activityInfo.metaData;
                if (bundle != null) {
                    if (bundle != null) {
                        bundle.getBoolean("CitrixAlraDex");
                    }
                    boolean isDefaultProcess = bundle != null && bundle.getBoolean("Citrix_Default_Process");
                    // The name is stripped before the flag is checked, so the returned value is
                    // the stripped form, not the raw processName.
                    String stripProcessSuffix = ProcessUtils.stripProcessSuffix(activityInfo.processName);
                    if (isDefaultProcess) {
                        return stripProcessSuffix;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("SMAndroidUtil", "Error message : " + Logger2.describe(e));
        }
        return str;
    }

    /**
     * Fills the caller's map in place; entries already in it stay unless an activity with the same
     * stripped name overwrites them.
     */
    public static void registerSessionProcesses(SessionManager sessionManager, ConcurrentHashMap<String, ProcessSlot> processSlots) {
        try {
            for (ActivityInfo activityInfo : sessionManager.getContext().getPackageManager().getPackageInfo(sessionManager.getContext().getPackageName(), 16513).activities) {
                Bundle bundle = activityInfo.metaData;
                if (bundle != null) {
                    // Only activities whose metadata sets CitrixAlraDex are registered,
                    // keyed by stripped process name. A later activity with the same stripped name
                    // replaces the earlier slot.
                    boolean isAlraDexActivity = bundle != null && bundle.getBoolean("CitrixAlraDex");
                    if (bundle != null) {
                        bundle.getBoolean("Citrix_Default_Process");
                    }
                    String stripProcessSuffix = ProcessUtils.stripProcessSuffix(activityInfo.processName);
                    if (isAlraDexActivity) {
                        // Class.forName loads the activity class by its manifest name; a
                        // ClassNotFoundException ends the whole scan, so slots put before it stay
                        // in the map and later activities are not registered.
                        processSlots.put(stripProcessSuffix, new ProcessSlot(stripProcessSuffix, Class.forName(activityInfo.name)));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("SMAndroidUtil", "Error message : " + Logger2.describe(e));
        } catch (ClassNotFoundException e) {
            Logger2.error("SMAndroidUtil", "Error message : " + Logger2.describe(e));
        }
    }

    /**
     * Whether this process is the session process: the one the manifest gives the session screen
     * (ReceiverViewActivityMultiprocess). False when the session manager has no context yet.
     */
    public static boolean isSessionProcess(SessionManager sessionManager) {
        Context context = sessionManager.getContext();
        if (context == null || sessionManager.getApplication() == null) {
            return false;
        }
        try {
            // The manifest's process name for that activity is compared with the name
            // ProcessUtils.findProcessName reports for the running application; a mismatch or a
            // missing activity entry gives false.
            String process = context.getPackageManager().getActivityInfo(
                    new ComponentName(context, ReceiverViewActivityMultiprocess.class), 0).processName;
            return process.equals(ProcessUtils.findProcessName(sessionManager.getApplication(), -1));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Used only from postToast's main-thread runnable, always with LENGTH_LONG.
     */
    private static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Only builds the toast; the caller must still call show().
     */
    public static Toast makeToastWithText(Context context, CharSequence text, int duration, boolean useSessionManagerContext) {
        // When useSessionManagerContext is set, the SessionManager context replaces the caller's.
        if (useSessionManagerContext) {
            return Toast.makeText(SessionManager.getInstance().getContext(), text, duration);
        }
        return Toast.makeText(context, text, duration);
    }

    /**
     * Resource-id form of makeToastWithText with the same context choice; the id is resolved
     * against whichever context is chosen.
     */
    public static Toast makeToastWithResId(Context context, int resId, int duration, boolean useSessionManagerContext) {
        if (useSessionManagerContext) {
            return Toast.makeText(SessionManager.getInstance().getContext(), resId, duration);
        }
        return Toast.makeText(context, resId, duration);
    }

    public static void setWebViewDataDirectorySuffix(String suffix) {
        // The suffix is applied only when dataDirectorySet is still false and the API level is at
        // least 28; otherwise this call does nothing.
        if (!dataDirectorySet && Build.VERSION.SDK_INT >= 28) {
            // The platform accepts a suffix only before WebView is first used in the process, so
            // this has to run early.
            WebView.setDataDirectorySuffix(suffix);
            dataDirectorySet = true;
        }
    }

    /**
     * Can be called from any thread: the toast is built and shown later on the main looper, not
     * before this method returns.
     */
    public static void postToast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AndroidUtil.showToast(context, text);
            }
        });
    }

    /**
     * Launches the session screen for sessionId from the Application context, carrying the
     * caller's extras plus the id and the caller's intent itself.
     */
    public static void startSessionActivity(SessionManager sessionManager, int sessionId, Intent intent) {
        // getExtras() returns null when the intent has no extras; an empty bundle is used then.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // The id is stored as a decimal string under sessionID, e.g. 3 becomes "3";
        // createLaunchIntent stores an int under SESSION_ID instead, so readers must use the
        // matching key and type.
        extras.putString("sessionID", Integer.toString(sessionId));
        Intent sessionIntent = new Intent(sessionManager.getApplication(), ReceiverViewActivityMultiprocess.class);
        sessionIntent.putExtras(extras);
        // The flag set differs on ARC devices; the non-ARC value is FLAG_ACTIVITY_NEW_TASK alone,
        // and the same value is added in createLaunchIntent.
        int launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (!DeviceUtils.isArcDevice(sessionManager.getContext())) {
            launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        sessionIntent.addFlags(launchFlags);
        // The whole original intent is nested as well, so the session activity can read it back
        // and not only the extras copied above.
        sessionIntent.putExtra("android.intent.extra.INTENT", intent);
        sessionManager.getApplication().startActivity(sessionIntent);
    }

    /**
     * A non-null intentMetadata must be a Class because it is cast to one; the intent is then
     * started at once and also returned. With null, an intent with no target component is returned
     * unstarted, holding only the flag and extras.
     */
    public static Intent createLaunchIntent(SessionManager sessionManager, Object intentMetadata, Intent intent, int sessionId) {
        Context context = sessionManager.getContext();
        Intent launchIntent = intentMetadata != null ? new Intent(context, (Class) intentMetadata) : new Intent();
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("SMLAUNCHCOMMAND", true);
        launchIntent.putExtra("SESSION_ID", sessionId);
        launchIntent.putExtra("android.intent.extra.INTENT", intent);
        if (intentMetadata != null) {
            context.startActivity(launchIntent);
        }
        return launchIntent;
    }

    /**
     * Visits the registered callbacks in broadcast order, handing each item and its cookie to the
     * filter; the first false from the filter stops the walk, so later callbacks are skipped.
     */
    public static void notifyCallbacks(RemoteCallbackList remoteCallbackList, BinderFilter filter) {
        // The count is returned by beginBroadcast, so it matches the broadcast snapshot.
        int registeredCallbackCount = remoteCallbackList.beginBroadcast();
        for (int i = 0; i < registeredCallbackCount; i++) {
            Object broadcastCookie = remoteCallbackList.getBroadcastCookie(i);
            if (!filter.accept(remoteCallbackList.getBroadcastItem(i), broadcastCookie)) {
                break;
            }
        }
        // Must pair with beginBroadcast, since the list allows only one broadcast at a time.
        remoteCallbackList.finishBroadcast();
    }

    /**
     * Any exception from the system-service lookup or the query yields an empty list instead of
     * propagating.
     */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Application application) {
        try {
            return ((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        } catch (Exception e) {
            return new ArrayList();
        }
    }
}
