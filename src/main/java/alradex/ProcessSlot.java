/*
 * Tracks the session sharing keys placed in one process and whether it can take more. It also
 * scans a map of such slots for a matching or free process, and both scans return the first hit in
 * the map's iteration order.
 */
package alradex;

import sessionservice.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessSlot {
    private Object process;
    private ArrayList<SessionSharingKey> keys = new ArrayList<SessionSharingKey>();
    /**
     * The key limit comes from SessionManager.getVersion(). With a limit of 2, a slot holding two
     * keys reports no capacity.
     */
    private int maxKeys = SessionManager.getVersion();

    public ProcessSlot(String key, Object process) {
        this.process = process;
    }

    private boolean containsKey(SessionSharingKey key) {
        return SessionSharingKey.containsKey(keys, key);
    }

    public static String findFirstAvailable(ConcurrentHashMap<String, ProcessSlot> map) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ProcessSlot> pairs = (Map.Entry<String, ProcessSlot>)it.next();
            if (pairs.getValue().hasCapacity()) {
                return pairs.getKey().toString();
            }
        }
        return null;
    }

    public static String findProcessWithKey(ConcurrentHashMap<String, ProcessSlot> map, SessionSharingKey key) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ProcessSlot> pairs = (Map.Entry<String, ProcessSlot>)it.next();
            if (pairs.getValue().containsKey(key)) {
                return pairs.getKey().toString();
            }
        }
        return null;
    }

    /**
     * Non-seamless keys never match in containsKey, so each one is appended even when an equal key
     * is already present.
     */
    public void addKey(SessionSharingKey key) {
        if (!SessionSharingKey.containsKey(keys, key)) {
            keys.add(key);
        }
    }

    public Object getProcess() {
        return process;
    }

    public boolean hasCapacity() {
        return keys.size() < maxKeys;
    }

    /**
     * Replaces the list rather than clearing it, so hasCapacity becomes true again whenever the
     * limit is above zero.
     */
    public void  clearKeys() {
        keys = new ArrayList<SessionSharingKey>();
    }
}
