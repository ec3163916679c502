/*
 * Holds objects under integer ids and lets callers wait for one. addListener calls back at once
 * when the id already has an object; otherwise it queues the listener until setInstance stores
 * one. setInstance then removes the whole queued list for that id and notifies it on a new thread,
 * so the caller of setInstance does not run listener code and a queued listener fires once per
 * registration. init builds the channel host view over the display flag set and publishes both,
 * under ids 1 and 0.
 */
package com.pelvaro.hdx.client.session;

import app.logging2.Logger2;
import com.pelvaro.hdx.client.gui.BitFlagSet;
import com.pelvaro.hdx.client.gui.MobileVirtualChannelHost;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import sessionservice.SessionManager;

public class InstanceRegistry {

    private String logTag="CtxSessionDriverInfo";

    private MobileVirtualChannelHost view = null;
    private BitFlagSet display = new BitFlagSet();

    private ConcurrentHashMap<Integer, Object>               instances;
    private ConcurrentHashMap<Integer, ArrayList<InstanceListener>> listeners;

    public InstanceRegistry(){
        instances = new ConcurrentHashMap<>();
        listeners = new ConcurrentHashMap<>();
    }

    public interface InstanceListener {
        void onInstance(int id, Object object);
    }

    /**
     * Called only from addListener while it holds the listeners lock.
     */
    private boolean notifyExisting(int id, InstanceListener listener) {
        if (instances.containsKey(id)) {
            listener.onInstance(id, instances.get(id));
            return true;
        }
        return false;
    }

    private void dispatchListeners(int id) {
        ArrayList<InstanceListener> els = null;
        // setInstance stores the object before this removal, and the removal takes the same lock
        // as addListener, so a listener added concurrently is either called at once or ends up in
        // the removed list.
        synchronized (listeners) {
            els = listeners.remove(id);
        }
        if (els != null) {
            ArrayList<InstanceListener> finalEls = els;
            new Thread(() -> notifyListeners(finalEls, id)).start();
        }
    }

    private void notifyListeners(ArrayList<InstanceListener> instanceListeners, int id) {
        for (InstanceListener listener : instanceListeners) {
            try {
                // The object is read at notify time, so if the id was set again meanwhile the
                // listener sees the newer value. An exception is logged by its message only and
                // the remaining listeners are still called.
                listener.onInstance(id, instances.get(id));
            } catch (Exception exc) {
                Logger2.info(logTag, exc.getMessage());
            }
        }
    }

    public void setInstance(int id, Object object) {
        Logger2.info(logTag, "addOrUpdateInstance: type:" + id + " object:" + object);
        instances.put(id, object);
        dispatchListeners(id);
    }

    public Object getInstance(int id) {
        // Returns null for an id that was never set.
        if (instances.containsKey(id)) return instances.get(id);
        return null;
    }

    void init(Session session) {
        // The session's config must already exist, because it is read here.
        view = new MobileVirtualChannelHost(SessionManager.getInstance().getContext(), session.getConfig(), display );
        view.setSessionHost(session);

        // Each setInstance starts its own notify thread, so listeners for ids 1 and 0 may be
        // called in either order.
        setInstance(1, view);
        setInstance(0, display);
    }

    public void addListener(int id, InstanceListener listener) {
        synchronized (listeners) {
            if (notifyExisting(id, listener)) return;
            // A list is created only for an id with no queue yet, and the contains check drops a
            // duplicate listener for the same id.
            ArrayList<InstanceListener> list = listeners.containsKey(id) ? listeners.get(id) : new ArrayList<InstanceListener>();
            if (!listeners.containsKey(id)) {
                listeners.put(id, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }
}
