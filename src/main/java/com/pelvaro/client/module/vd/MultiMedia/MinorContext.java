package com.pelvaro.client.module.vd.MultiMedia;

import java.util.Map;

/**
 * One stream of a major context (a URL, a memory stream or the webcam) and the player that
 * renders or captures it; it hears the major context's and its player's action events.
 */
public abstract class MinorContext implements ActionEvent.OnActionListener {
    protected final MajorContext majorContext;
    protected final long minorId;
    protected final Map<String, Object> properties;
    protected volatile Player player;

    MinorContext(MajorContext majorContext, long minorId, Map<String, Object> properties) {
        this.majorContext = majorContext;
        this.minorId = minorId;
        this.properties = properties;
    }

    long getMinorId() {
        return minorId;
    }

    public Player getPlayer() {
        return player;
    }

    public abstract void initialize() throws DriverException;

    /** Releases the player, if initialize made one. */
    public void release() {
        Player current = player;
        player = null;
        if (current != null) {
            current.release();
        }
    }
}
