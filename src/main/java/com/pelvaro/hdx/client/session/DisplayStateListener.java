/*
 * Callbacks for display changes, plus offerEvent, through which a listener claims an event by
 * returning true.
 */
package com.pelvaro.hdx.client.session;

public interface DisplayStateListener {
    public void onDisplayUpdated(DisplayStateEvent event);
    public void onDisplayResized(DisplayStateEvent event);
    public void onDisplayStopped(DisplayStateEvent event);
    public void onDisplayReset(DisplayStateEvent event);
    public boolean offerEvent(DisplayStateEvent ev);
}
