package com.pelvaro.hdx.client.gui;

import android.view.KeyEvent;

import app.input.InputEventSink;

/**
 * Key routing chain: a listener that tracks a key places itself in front of the listener chosen
 * downstream and forwards every event to it.
 */
public abstract class DelegatingInputListener implements InputEventSink {

    /**
     * Null until routeKeyEvent tracks a key; forwarding before that throws NullPointerException.
     */
    private InputEventSink delegate;

    @Override
    public void keyPress(long when, int event, int mod, int id) {
        delegate.keyPress(when, event, mod, id);
    }

    @Override
    public void keyDown(long when, int event, int mod, int uniChar, int rawChar) {
        delegate.keyDown(when, event, mod, uniChar, rawChar);
    }

    @Override
    public void keyUp(long when, int event, int mod, int uniChar, int rawChar) {
        delegate.keyUp(when, event, mod, uniChar, rawChar);
    }

    @Override
    public boolean mouseMove(long when, float x, float y) {
        return delegate.mouseMove(when, x, y);
    }

    @Override
    public boolean mouseUp(long when, int event, float x, float y, int id) {
        return delegate.mouseUp(when, event, x, y, id);
    }

    @Override
    public void trackballMove(long when, float x, float y, float z) {
        delegate.trackballMove(when, x, y, z);
    }

    @Override
    public void mouseWheel(long when, float x, float y, float z) {
        delegate.mouseWheel(when, x, y, z);
    }

    @Override
    public boolean mouseDown(long when, int event, float x, float y, int id) {
        return delegate.mouseDown(when, event, x, y, id);
    }

    public final InputEventSink routeKeyEvent(KeyEvent event, InputEventSink defaultListener) {
        boolean keyTracked = isTrackedKey(event);

        // First prevent duplicate key events against a tracked key
        if (shouldBlock(keyTracked))
            return null;

        // Pass the event through the chain of listeners
        DelegatingInputListener next = selectDelegate(keyTracked);
        if (next != null)
            defaultListener = next.routeKeyEvent(event, defaultListener);

        if (!keyTracked)
            return defaultListener;

        // Track the delegate and receive the events ourselves
        this.delegate = defaultListener;
        return this;
    }

    /** Selects the next listener in the chain for the key event, or null */
    protected abstract DelegatingInputListener selectDelegate(boolean isTrackedKeyDown);

    /** Allows for derived listeners to prevent duplicate key events from being generated */
    boolean shouldBlock(boolean isTrackedKeyDown) {
        return false;
    }

    /** Returns true if the key is the key of interest and that we should partially consume the event to perform special functions */
    protected abstract boolean isTrackedKey(KeyEvent keyEvent);}
