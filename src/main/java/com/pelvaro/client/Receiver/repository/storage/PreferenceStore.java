package com.pelvaro.client.Receiver.repository.storage;

/**
 * Interface for user preference store.
 *
 */

public interface PreferenceStore {

    /**
     * Getter and setter names do not pair up: many settings are only readable or only writable
     * through this interface.
     */
    int getDisplayMode();

    void setAutoLogin(boolean autoLogin);

    void setShowHelp(boolean showHelp);

    boolean isOffline();

    boolean isEnabled();

    void setNotifications(boolean notifications);

    void setLanguage(String language);

    void setDebugMode(boolean debugMode);

    boolean isCompressed();

    long getLastSyncTime();

    void setPinEnabled(boolean pinEnabled);

    long getExpiryTime();

    int getRefreshInterval();

    /**
     * Returns a boolean, unlike the void setters; its meaning depends on the implementation.
     */
    boolean toggleKeepAlive(boolean isOn);

    boolean toggleRoaming(boolean isOn);

    boolean isRsaSoftTokenEnabledGlobally();

    void setSyncEnabled(boolean syncEnabled);

    void setWifiOnly(boolean wifiOnly);

    int getOrientation();

    void setVerbose(boolean verbose);

    long getStartTime();

    void setReadOnly(boolean readOnly);

    boolean isLoggedIn();

    boolean isChannelMonitoringDisabled();

    void setAllowCellular(boolean allowCellular);

    void setMaxRetries(int retries);

    void setRememberMe(boolean rememberMe);

    boolean isSecure();

    boolean isAutoUpdate();

    void setShowSplash(boolean showSplash);

    boolean isTrusted();

    boolean isConnected();

    void setColorTheme(int colorTheme);

    void setAnalytics(boolean enableAnalytics);

    /**
     * The caller supplies the interval used when none is stored.
     */
    boolean isExpired(long defaultInterval);

    void setStrictSsl(boolean strictSsl);

    void setTimestamp(long timestamp);

    void setFirstRun(boolean firstRun);

    void setCrashReporting(boolean crashReports);

    boolean isReachable();

    boolean isLocked();

    boolean isUpgradeNeeded();

    void setFontSize(int fontSize);

    long getCacheSize();

    long getFileSize();

    boolean isDirty();

    boolean isSupported();

    void setOrientation(int orientation);

    void setPort(int port);

    long getQuota();

    /**
     * Parameter named retries though the method sets a delay.
     */
    void setRetryDelay(int retries);

    boolean isAutoUsbRedirection();

    boolean isMetered();

    boolean isHidden();

    boolean isRemote();

    boolean isDefault();

    String getDeviceId();

    void setLastAccess(long lastAccess);

    void setDeadline(long deadline);

    boolean isValid();

    void setRequireAuth(boolean requireAuth);

    int getErrorCount();

    void setOffset(long offset);

    void setSilent(boolean silent);

    /**
     * Parameter named notifyOnExit for the warn-on-exit setting.
     */
    void setWarnOnExit(boolean notifyOnExit);

    int getVersion();

    void setIconSize(int iconSize);

    boolean isDebuggable();

    void setMaxSize(long maxSize);

    int getPriority();

    void setHighContrast(boolean highContrast);

    int getLayout();
}
