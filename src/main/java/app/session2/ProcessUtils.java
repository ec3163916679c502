/*
 * Lists, looks up and kills the app's running processes through AndroidUtil. A pid of -1 stands
 * for the calling process in the lookup and kill methods. Name checks use stripProcessSuffix, so
 * "package:suffix" names are compared by their suffix alone.
 */
package app.session2;

import android.app.ActivityManager;
import android.app.Application;

import app.android.AndroidUtil;

import java.util.ArrayList;

public class ProcessUtils {

    /**
     * Reads the running process list again on each call. With trimRemotePrefix set, "pkg:sync" is
     * added as "sync" and "pkg" stays "pkg".
     */
    public static ArrayList<String> getProcessNames(Application application, boolean trimRemotePrefix) {
        ArrayList<String> processNames = new ArrayList<>();

        for (ActivityManager.RunningAppProcessInfo appProcess : AndroidUtil.getRunningAppProcesses(application)) {
            String processName = appProcess.processName;
            if (trimRemotePrefix) {
                processName = stripProcessSuffix(processName);
            }
            processNames.add(processName);
        }

        return processNames;
    }

    public static int getCurrentPid() {
        return AndroidUtil.getProcessId();
    }

    /**
     * Returns the first running process with a matching pid and its full, unstripped name, or null
     * if no process matches.
     */
    public static ProcessInfo findProcessInfo(Application application, int pid) {
        ProcessInfo info = new ProcessInfo();
        if (pid == -1) {
            pid = AndroidUtil.getProcessId();
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : AndroidUtil.getRunningAppProcesses(application)) {
            if (appProcess.pid == pid) {
                info.setPid(pid);
                info.setProcessName(appProcess.processName);
                return info;
            }
        }
        return null;
    }

    public static String findProcessName(Application application, int pid) {
        if (pid == -1) {
            pid = AndroidUtil.getProcessId();
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : AndroidUtil.getRunningAppProcesses(application)) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    // Returns the part after ':' for "package:name" process names, else the whole name
    public static String stripProcessSuffix(String processName) {
        if (processName == null) {
            return null;
        }
        // With more than one colon there are three or more parts, so only the first is returned:
        // "a:b:c" gives "a".
        String[] a = processName.split(":");
        return (a.length == 2) ? a[1] : a[0];
    }

    /**
     * The listed names are always stripped, so a false trimRemotePrefix strips the given name too;
     * when it is true, the name is used as given and must already be short to match.
     */
    public static boolean isProcessRunning(Application application, String processName, boolean trimRemotePrefix) {
        if (!trimRemotePrefix) processName = stripProcessSuffix(processName);
        ArrayList<String> processNames = getProcessNames(application, true);
        for (int i = 0; i < processNames.size(); i++) {
            if (processNames.get(i).equals(processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any exception from the kill is swallowed, so this call never throws.
     */
    public static void killProcess(int pid) {
        try {
            if (pid == -1)
                pid = AndroidUtil.getProcessId();
            AndroidUtil.killProcess(pid);
        } catch (Exception ex) {
            // make sure we do not crash
        }
    }
}
