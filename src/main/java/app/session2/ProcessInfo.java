/*
 * Mutable record of a process's name, uid, pid and child pids, filled through setters and read
 * through getters.
 */
package app.session2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProcessInfo {
    private String processName = null;
    private int uid, pid;
    /**
     * A synchronized list, so addChildPid and hasChildPid can be called from different threads.
     */
    private List<Integer> childPids = Collections.synchronizedList(new ArrayList<Integer>());

    public void addChildPid(int pid) {
        childPids.add(pid);
    }

    public int getUid() {
        return uid;
    }

    public int getPid() {
        return pid;
    }

    public String getProcessName() {
        return processName;
    }

    public boolean hasChildPid(int pid) {
        return childPids.contains(pid);
    }

    public void setUid(int val) {
        uid = val;
    }

    public void setPid(int val) {
        pid = val;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
}
