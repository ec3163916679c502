package com.pelvaro.hdx.client.session;

import app.launcher.SessionLauncher;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import engine.IcaEngine;
import org.json.JSONObject;

/**
 * Mutable per-session settings shared with the engine and window manager.
 */
public class SessionConfig {

    /**
     * State and mode are plain ints starting at 0 with no range check here.
     */
    private int state = 0;
    private int mode  = 0;

    private boolean autoReconnect = false;
    private boolean touchEnabled = false;

    private boolean ready = false;
    private boolean twiMode = false;
    private boolean mobileFriendly = false;

    private SessionLauncher launcher;

    private PropertySource profile;
    private IcaEngine engine;

    /**
     * Starts as an empty JSON object; setSettings may replace it with null.
     */
    private JSONObject settings = new JSONObject();

    public int getState() {
        return state;
    }

    public PropertySource getProfile() {
        return profile;
    }

    public JSONObject getSettings(){
        return settings;
    }

    public int getMode() {
        return mode;
    }

    /**
     * The session id is the mode value: the CGP proxy, dialogs and EUEM read it through getMode.
     */
    public int getSessionId() {
        return mode;
    }

    public void setSessionId(int sessionId) {
        this.mode = sessionId;
    }

    /**
     * A config counts as initialized once an engine has been set on it.
     */
    public boolean isInitialized() {
        return engine != null;
    }

    public void setTwiMode(boolean twiMode) {
        this.twiMode = twiMode;
    }

    public void setMobileFriendly(boolean mobileFriendly) {
        this.mobileFriendly = mobileFriendly;
    }

    public void setLauncher(SessionLauncher launcher) {
        this.launcher = launcher;
    }

    public IcaEngine getEngine() {
        return engine;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }


    public void setState(int state) {
        this.state = state;
    }

    public void setProfile(PropertySource profile) {
        this.profile = profile;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Touch is enabled only when the engine supports it. An engine must be set first, or this
     * throws a NullPointerException.
     */
    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = engine.supportsTouch() && touchEnabled;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setEngine(IcaEngine engine) {
        this.engine = engine;
    }
}
