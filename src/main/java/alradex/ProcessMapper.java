/*
 * Keeps one static registry of process slots keyed by process name, shared by every mapper, and
 * uses it to pick the process a session should run in. initProcess fills the registry and chooses
 * a default process. Until it has run, resolveBestProcess returns null for requests without an SSL
 * certificate. onProcessClosed clears the keys of a slot that stays in the registry.
 */
package alradex;

import app.android.AndroidUtil;
import app.logging2.Logger2;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import app.session2.ProcessUtils;
import sessionservice.SessionManager;

import java.util.concurrent.ConcurrentHashMap;

public class ProcessMapper {
    private static String logTag = "ProcessActivityMapper";
    private static ConcurrentHashMap<String, ProcessSlot> processes = new ConcurrentHashMap<String, ProcessSlot>();
    private String currentProcess = null;

    public static boolean isAlraDex(String process) {
        // A null name gives false; any other name goes through ProcessUtils.stripProcessSuffix
        // before the lookup.
        boolean valid = process != null ? ProcessMapper.processes.get(ProcessUtils.stripProcessSuffix(process)) != null : false;
        Logger2.debug(logTag, "Process" + process + " isAlraDex:" + valid);
        return valid;
    }

    public ProcessSlot getSlot(String processName) {
       // Unlike isAlraDex and onProcessClosed, the name is looked up exactly as given, with no
       // suffix stripping.
       return processes.get(processName);
    }

    /**
     * Without a certificate, the default process from initProcess is returned. With one, a slot
     * already holding the key wins, then the first available slot; if both fail, a toast is shown
     * and null is returned.
     */
    public synchronized String resolveBestProcess(SessionSharingKey key, boolean hasSslCert) {
        String process;
        if (!hasSslCert) {
            process = currentProcess;
        } else {
            process = ProcessSlot.findProcessWithKey(processes, key);
            if (process == null) {
                process = ProcessSlot.findFirstAvailable(processes);
            }

            if (process == null) {
                AndroidUtil.postToast(SessionManager.getInstance().getContext(), SessionManager.getInstance().getContext().getResources().getString(R.string.noProcessAvailable));
            }
        }
        Logger2.debug(logTag, "bestProcess available: " + process);
        return process;
    }

    public void initProcess() {
        SessionManager sessionManager = SessionManager.getInstance();
        AndroidUtil.registerSessionProcesses(sessionManager, processes);
        currentProcess = AndroidUtil.findDefaultProcessName(sessionManager);
        if (currentProcess == null && processes.size() > 0) {
            // ConcurrentHashMap iteration order is not insertion order, so this fallback is
            // whichever key the map yields first.
            currentProcess = processes.keySet().toArray()[0].toString();
        }
    }

    public void onProcessClosed(String processname) {
        Logger2.debug(logTag, "onProcessClosed: " + processname);
        processname = ProcessUtils.stripProcessSuffix(processname);
        // Stripping may yield null, and closing an unknown process is ignored.
        if(processname != null && processes.containsKey(processname)) {
            ProcessSlot slot = processes.get(processname);
            Logger2.debug(logTag, "onProcessClosed: reseting Process ");
            slot.clearKeys();
        }
    }
}
