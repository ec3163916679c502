/*
 * Records process names, with their suffix stripped, that are not yet registered with the session
 * manager core. Each entry is dropped after 30 s by its own one-shot timer, which then asks the
 * core to stop if no process remains. Entries can also be removed directly. The list is
 * synchronized, and compound steps lock the list itself.
 */
package alradex;

import app.logging2.Logger2;
import app.session2.ProcessInfo;
import app.session2.ProcessUtils;
import com.pelvaro.client.sessionmanager.sessionManagerMaster.SessionManagerCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class UnregisteredProcessTracker {
    /**
     * Operations made of several steps on the synchronized list must hold the list's own monitor,
     * as add and remove do.
     */
    private List<ProcessInfo> unregisteredProcesses = Collections.synchronizedList(new ArrayList<ProcessInfo>());
    private final SessionManagerCore sessionManager;

    public UnregisteredProcessTracker(SessionManagerCore core) {
        sessionManager = core;
    }

    public void addUnregisteredProcess(String name) {
        String processName = ProcessUtils.stripProcessSuffix(name);
        // A name that strips to null is ignored, and no timer is started for it.
        if (processName == null) {
            return;
        }

        Logger2.debug("UnRegisteredProcessInfo", "addUnregisteredProcessInfo: " + processName);
        ProcessInfo processInfo = new ProcessInfo();
        processInfo.setProcessName(processName);

        synchronized(unregisteredProcesses) {
            unregisteredProcesses.add(processInfo);
        }
        // Each call starts its own Timer thread that fires once after 30000 ms and then ends.
        new RemovalTask(processName).schedule(30000);
    }

    public boolean isEmpty() {
        return unregisteredProcesses.size() == 0;
    }

    public void removeUnregisteredProcess(String name) {
        String processName = ProcessUtils.stripProcessSuffix(name);

        synchronized(unregisteredProcesses) {
            Logger2.debug("UnRegisteredProcessInfo", "removeUnregisteredProcessInfo: " + processName);

            // Iterating over a snapshot lets entries be removed during the loop. Every match is
            // removed, so a name added twice loses both entries on the first removal, and the
            // later timer finds nothing.
            Object[] processes = unregisteredProcesses.toArray();
            for (int i=0; i < processes.length; i++) {
                ProcessInfo p = (ProcessInfo) processes[i];
                if (Objects.equals(p.getProcessName(), processName)) {
                    unregisteredProcesses.remove(p);
                }
            }
        }
    }

    /**
     * A one-shot task that owns its Timer, so each scheduled removal has a separate thread.
     */
    class RemovalTask extends TimerTask {
        private String processName;
        private Timer timer;

        RemovalTask(String name) {
            processName = name;
        }

        void schedule(long delayMs) {
            timer = new Timer();
            timer.schedule(this, delayMs);
        }

        @Override
        public void run() {
            // Cancelling ends the Timer's thread once this run finishes. Otherwise the idle thread
            // would stay alive.
            timer.cancel();
            removeUnregisteredProcess(processName);
            // The core is asked to stop even when the entry was already removed earlier.
            sessionManager.stopIfNoProcess();
        }
    }
}
