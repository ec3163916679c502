/*
 * Localizable errors from the connection stack, built from a key, cause, text and format arguments
 * that are passed straight to the parent.
 */
package com.pelvaro.hdx.client.session;

import com.pelvaro.hdx.client.util.LocalizableException;

import app.cas.events.CasEventHandler;

public class StackException extends LocalizableException {

    static final String EXC_FATAL_STACK = "EXC_FATAL_STACK";

    /**
     * Takes its text from the cause's message, so a null cause throws NullPointerException before
     * the parent constructor runs.
     */
    protected StackException(Exception cause) {
        super(cause.getMessage(), cause);
    }

    public StackException(String key) {
        super(key, null, null, null);
    }

    StackException(String key, Throwable cause) {
        super(key, cause, null, null);
    }

    public StackException(String key, Throwable cause, String args) {
        super(key, cause, args, null);
    }

    StackException(String key, Throwable cause, String bundleName, Object[] args) {
        super(key, cause, bundleName, args);
    }

    /**
     * When useCas is true, also reports an engine load failure through CasEventHandler once the
     * exception is built.
     */
    public StackException(String key, Throwable c, String s, boolean useCas) {
        super(key, c, s, null);
        if (useCas) CasEventHandler.getInstance().sendSessionManagerLaunch(
                "Error",
                "SessionManager.Launch.EngineLoadFailed",
                "ICA Engine failed to load/initialize."
        );
    }

}
