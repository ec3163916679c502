/*
 * Records the latest session state and forwards each state event to the registered listeners.
 */
package com.pelvaro.hdx.client.session;

import java.util.Enumeration;
import java.util.Vector;

public class SessionStateDispatcher implements SessionStateListener {
    /**
     * -1 until the first event; Session's constructor sends 0 at once.
     */
    private volatile int currentState = -1;

    private Vector listeners = new Vector();

    @Override
    public void onStateChanged(SessionStateEvent event) {
        // Set before listeners run, so a listener reading getCurrentState sees the new state.
        currentState = event.getNewState();
        Vector l;

        synchronized (this) {
            // Listeners are called on a copy taken under the lock, so they may add or remove
            // listeners during the callback, and no lock is held while they run.
            l = (Vector) listeners.clone();
        }

        for (Enumeration it = l.elements(); it.hasMoreElements();) {
            SessionStateListener listener = (SessionStateListener)(it.nextElement());
            listener.onStateChanged(event);
        }
    }

    /**
     * Null throws NullPointerException and duplicates by equals are ignored.
     */
    public synchronized void addListener(SessionStateListener listener) {
        if (listener == null)
            throw new NullPointerException("SessionStateListener");
        if (listeners.contains(listener))
            return;
        listeners.addElement(listener);
    }

    public int getCurrentState() {
        return currentState;
    }

    public synchronized void removeListener(SessionStateListener listener) {
        listeners.removeElement(listener);
    }
}
