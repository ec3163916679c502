package com.pelvaro.hdx.client.session;

import android.app.Activity;

import app.launcher.SessionLauncher;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import engine.IcaEngine;
import launch.LaunchConfig;
import org.json.JSONObject;
import properties.SessionProperty;
import userinfo.UserInfo;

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

    private LaunchConfig launchConfig;
    /** The session's screen, once it shows. */
    private Activity sessionActivity;
    /** How many storage volumes the drive mapping has seen so far. */
    private int storageVolumeCount = 0;
    private boolean showLaunchDialogs = true;

    public void setLaunchConfig(LaunchConfig launchConfig) {
        this.launchConfig = launchConfig;
    }

    /** The launch's settings: the launch intent that started the session. */
    public LaunchConfig getDriverSettings() {
        return launchConfig;
    }

    /** The configuration service's user info that came with the launch. */
    public UserInfo getConfiguration() {
        return launchConfig == null ? new UserInfo(null) : launchConfig.getUserInfo();
    }

    /** The session's parameters: its profile. */
    public PropertySource getSessionParams() {
        return profile;
    }

    /**
     * The drives mounted at launch ("MountedDriveFilePaths", "MountedDriveSdCardStates",
     * "MountedDriveVolumeNames", each ';'-separated), kept in the settings object.
     */
    public JSONObject getMountedDriveInfo() {
        return settings;
    }

    public int getStorageVolumeCount() {
        return storageVolumeCount;
    }

    public void setStorageVolumeCount(int storageVolumeCount) {
        this.storageVolumeCount = storageVolumeCount;
    }

    public void setSessionActivity(Activity sessionActivity) {
        this.sessionActivity = sessionActivity;
    }

    /**
     * True while the session has no screen of its own: what it shows then goes through the
     * session manager's context.
     */
    public boolean getSessionView() {
        return sessionActivity == null;
    }

    /**
     * The SENS channel's setting: CST prompts unless the profile turns them off, naming the
     * application the profile gives as its title.
     */
    public SessionProperty getSensSetting() {
        return new SessionProperty("LocationCSTFlow", true, profile == null ? null : profile.getProperty("Title"));
    }

    /** Whether the launch shows its logon progress dialogs. */
    public boolean getDialogOptions() {
        return showLaunchDialogs;
    }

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
