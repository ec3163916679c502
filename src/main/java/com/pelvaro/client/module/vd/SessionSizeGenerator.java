package com.pelvaro.client.module.vd;

import com.pelvaro.hdx.client.session.SessionSizeListener;

/**
 * SessionSizeGenerator generates session size events and registers listeners for such events.
 *
 */
public interface SessionSizeGenerator {

    /**
     * Add a SessionSizeListener to the list of listeners for session size events.
     *
     * @param sessionSizeListener the new listener
     */
    public void addSessionSizeListener(SessionSizeListener sessionSizeListener);
}
