/*
 * Fans display-state events out to registered listeners, and is itself a listener, so a session
 * stack can feed it. Each of the four callbacks funnels into dispatch, which routes by event id to
 * the matching method on every listener, while offerEvent asks listeners in turn until one
 * accepts. Both walks run over a clone of the list, so a listener added or removed during delivery
 * takes effect from the next event.
 */
package com.pelvaro.hdx.client.session;

import java.util.Enumeration;
import java.util.Vector;

public class DisplayStateMulticaster implements DisplayStateListener {
    /**
     * Add and remove are synchronized; offerEvent and dispatch walk a copy, so a concurrent change
     * does not disturb a walk.
     */
    private Vector listeners = new Vector();

    public void onDisplayUpdated(DisplayStateEvent event) {
        dispatch(event);
    }

    public void onDisplayResized(DisplayStateEvent event) {
        dispatch(event);
    }

    public void onDisplayStopped(DisplayStateEvent event) {
        dispatch(event);
    }

    public void onDisplayReset(DisplayStateEvent event) {
        dispatch(event);
    }

    public boolean offerEvent(DisplayStateEvent ev) {
        // Listeners are asked in registration order and the first that returns true ends the walk,
        // so later listeners never see that event; with no listeners the result is false.
        for (Enumeration it = ((Vector) listeners.clone()).elements(); it.hasMoreElements();) {
            DisplayStateListener listener = (DisplayStateListener)(it.nextElement());
            if (listener.offerEvent(ev))
                return true;
        }

        return false;
    }

    public synchronized void addListener(DisplayStateListener listener) {
        if (listener == null)
            throw new NullPointerException("DisplayStateListener");
        // A listener already present is ignored, so registering it twice still yields one call per
        // event.
        if (listeners.contains(listener))
            return;
        listeners.addElement(listener);
    }

    void dispatch(DisplayStateEvent event) {
        for (Enumeration it = ((Vector) listeners.clone()).elements(); it.hasMoreElements();) {
            DisplayStateListener listener = (DisplayStateListener)(it.nextElement());

            // Ids map 0 to reset, 1 to resized, 2 to updated and 3 to stopped; any other id
            // reaches no listener. For example, Session's teardown dispatches id 0, so every
            // listener gets onDisplayReset.
            switch (event.getId()) {
                case 0:
                    listener.onDisplayReset(event);
                    break;
                case 1:
                    listener.onDisplayResized(event);
                    break;
                case 2:
                    listener.onDisplayUpdated(event);
                    break;
                case 3:
                    listener.onDisplayStopped(event);
                    break;
            }
        }
    }

    public synchronized void removeListener(DisplayStateListener listener) {
        listeners.removeElement(listener);
    }
}
