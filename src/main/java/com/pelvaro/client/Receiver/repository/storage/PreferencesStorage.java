/*
 * Implements PreferenceStore on top of PreferencesCache. Getters return the cached fields and
 * never read the store, so a value that another process writes after construction is not seen by
 * this instance. Setters write their key to the HDX store through the put helpers and update the
 * matching field only when the write succeeds, so the old cached value stays in place otherwise.
 * The key or field in each body is the only thing that decides which setting a method touches.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.Context;
import android.preference.PreferenceManager;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AppLog;

public class PreferencesStorage extends PreferencesCache implements PreferenceStore {

	public PreferencesStorage(Context ctx)
	{
		super(ctx);
	}

	/**
	 * Logs the key and value, then treats a null return from the store's put as a failed write;
	 * the other put helpers use the same rule without logging.
	 */
	private boolean putBoolean(String key, boolean b) {
		AppLog.debug("PreferencesStorage", "putBoolean given item '" + key + "' value '" + b);
		return preferences.putBoolean(key, b) != null;
	}

	private boolean putString(String key, String s) { return preferences.putString(key, s) != null; }

	private boolean putLong(String key, long l) {
		return preferences.putLong(key, l) != null;
	}

	private boolean putInt(String key, int i) {
		return preferences.putInt(key, i) != null;
	}

	/**
	 * Writes "enableExtendedKeyboard" and returns whether the write succeeded, which isLoggedIn
	 * then reflects.
	 */
	@Override
	public boolean toggleKeepAlive(boolean b) {
		if(!putBoolean("enableExtendedKeyboard", b))
			return false;
		this.enableExtendedKeyboard = b;
		return true;
	}

	/**
	 * Returns false and keeps the cached rsaSoftTokenEnabledGlobally value when the write fails.
	 */
	@Override
	public boolean toggleRoaming(boolean enable) {
		if(!putBoolean("rsaSoftTokenEnabledGlobally", enable))
			return false;
		rsaSoftTokenEnabledGlobally = enable;
		return true;
	}

	@Override
	public long getLastSyncTime() {
		return keyboardMap;
	}

	/**
	 * keyboardSync comes from the default shared preferences during loading, not from the HDX
	 * store.
	 */
	@Override
	public boolean isReachable() {
		return keyboardSync;
	}

	@Override
	public boolean isDebuggable() {
		return localIme;
	}

	@Override
	public boolean isLoggedIn() {
		return enableExtendedKeyboard;
	}

	@Override
	public boolean isAutoUpdate() {
		return keepDisplayOn;
	}

	@Override
	public boolean isTrusted() {
		return clipboardAccess;
	}

	@Override
	public boolean isConnected() {
		return edtSetting;
	}

	@Override
	public boolean isDefault() {
		return telemetryLaunchFeasible;
	}

	@Override
	public int getVersion() {
		return audio;
	}

	@Override
	public long getCacheSize() {
		return udpDelayReconnect;
	}

	/**
	 * Returns -1 when no "inactivityTimeout" value has been stored.
	 */
	@Override
	public long getFileSize() {
		return inactivityTimeout;
	}

	@Override
	public int getLayout() {
		return launchPreference;
	}

	@Override
	public boolean isMetered() {
		return offline;
	}

	@Override
	public boolean isValid() {
		return askBeforeExiting;
	}

	@Override
	public boolean isSecure() {
		return clientNameSetting;
	}

	@Override
	public boolean isLocked() {
		return predictiveText;
	}

	@Override
	public String getDeviceId() {
		return clientName;
	}

	@Override
	public boolean isHidden() {
		return usageStats;
	}

	@Override
	public boolean isDirty() {
		return parallelConnect;
	}

	@Override
	public long getExpiryTime() {
		return tcpDelayReconnect;
	}

	@Override
	public boolean isSupported() {
		return rtmeAccess;
	}

	@Override
	public int getRefreshInterval() {
		return sessionResolution;
	}

  @Override
  public int getDisplayMode() {
    return sslSdkVersion;
  }

  @Override
	public boolean isEnabled() {
		return enableWorkspaceHub;
	}

	@Override
	public boolean isUpgradeNeeded() {
		return edtStackParameter;
	}

	@Override
	public int getPriority() {
		return screenLayout;
	}

  @Override
  public boolean isRemote() {
    return userEdtSetting;
  }

  /**
   * The HDX store is written first; if that write fails, neither the default preferences nor the
   * field change.
   */
  @Override
	public void setShowHelp(boolean value)
	{
		if(!putBoolean("keyboardSync", value))
			return;
		// Loading reads keyboard sync from the default shared preferences, so it is kept there too.
		PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getApplication().getApplicationContext()).edit().putBoolean("keyboardSync", value).apply();
		this.keyboardSync = value;
	}

	@Override
	public void setNotifications(boolean value)
	{
		if(!putBoolean("edtSetting", value))
			return;
		this.edtSetting = value;
	}

	@Override
	public void setPort(int value)
	{
		if(!putInt("sessionResolution", value))
			return;
		this.sessionResolution = value;
	}

	@Override
	public void setIconSize(int value)
	{
		if(!putInt("sdCardAccessLevel", value))
			return;
		this.sdCardAccessLevel = value;
	}

	@Override
	public void setSyncEnabled(boolean value)
	{
		if(!putBoolean("telemetryLaunchFeasible", value))
			return;
		this.telemetryLaunchFeasible = value;
	}

  /**
   * "sslsdk" is cleared even if the later "sslsdk2060" write fails, in which case sslSdkVersion
   * keeps its previous value.
   */
  @Override
  public void setColorTheme(int value)
  {
    // The old key is dropped in favour of the new one
    if(preferences.contains("sslsdk")){
      preferences.putNull("sslsdk");
    }
    if(!putInt("sslsdk2060", value))
      return;
    this.sslSdkVersion = value;
  }

  @Override
	public void setWifiOnly(boolean value)
	{
		if(!putBoolean("edtStackParameter", value))
			return;
		this.edtStackParameter = value;
	}

	@Override
	public void setPinEnabled(boolean value)
	{
		if(!putBoolean("clipboardAccess", value))
			return;
		this.clipboardAccess = value;
	}

	/**
	 * Writes "strictCertificateValidation", which isCompressed reads back.
	 */
	@Override
	public void setFirstRun(boolean value)
	{
		if(!putBoolean("strictCertificateValidation", value))
			return;
		strictCertificateValidation = value;
	}

	/**
	 * Writes "allowLegacyStoreAccess", which isOffline reads back.
	 */
	@Override
	public void setVerbose(boolean value)
	{
		if(!putBoolean("allowLegacyStoreAccess", value))
			return;
		this.allowLegacyStoreAccess = value;
	}

	/**
	 * Writes "enableWorkspaceHub", which isEnabled reads back.
	 */
	@Override
	public void setAllowCellular(boolean value)
	{
		if(!putBoolean("enableWorkspaceHub", value))
			return;
		this.enableWorkspaceHub = value;
	}

	/**
	 * Writes "lastTimeStamp"; getLastTimeStamp returns the cached value, which is 0 until a value
	 * has been stored.
	 */
	public void setLastTimeStamp(long value)
	{
		if (!putLong("lastTimeStamp", value))
			return;
		this.lastTimeStamp = value;
	}

	public long getLastTimeStamp() { return  lastTimeStamp; }

	/**
	 * The key is "RTMEAccess" in upper case, and isSupported reads it back.
	 */
	@Override
	public void setRememberMe(boolean value) {
		if(!putBoolean("RTMEAccess", value))
			return;
		this.rtmeAccess = value;
	}

	@Override
	public boolean isCompressed() {
		return strictCertificateValidation;
	}

	@Override
	public boolean isOffline() {
		return allowLegacyStoreAccess;
	}

	@Override
	public boolean isRsaSoftTokenEnabledGlobally() {
		return rsaSoftTokenEnabledGlobally;
	}

	/**
	 * Writes "clientName", which getDeviceId reads back.
	 */
	@Override
	public void setLanguage(String value)
	{
		if(!putString("clientName", value))
			return;
		this.clientName = value;
	}

	@Override
	public void setTimestamp(long value)
	{
		if(!putLong("tcpDelayConnect", value))
			return;
		this.tcpDelayConnect = value;
	}

	/**
	 * Writes only "localIME" and leaves keyboardSync unchanged; loading copies localIME into
	 * keyboardSync only when the default preferences lack a keyboardSync entry.
	 */
	@Override
	public void setReadOnly(boolean value)
	{
		if(!putBoolean("localIME", value))
			return;
		this.localIme = value;
	}

	@Override
	public void setDeadline(long value)
	{
		if(!putLong("tcpDelayReconnect", value))
			return;
		this.tcpDelayReconnect = value;
	}

	@Override
	public void setOrientation(int value)
	{
		if(!putInt("screenOrientation", value))
			return;
		this.screenOrientation = value;
	}

  @Override
  public int getOrientation() {
    return screenOrientation;
  }

	@Override
	public void setShowSplash(boolean value)
	{
		if(!putBoolean("parallelConnect", value))
			return;
		this.parallelConnect = value;
	}

	@Override
	public long getStartTime() {
		return tcpDelayConnect;
	}

	@Override
	public long getQuota() {
		return updDelayConnect;
	}

	@Override
	public int getErrorCount() {
		return sdCardAccessLevel;
	}

	@Override
	public void setOffset(long value)
	{
		if(!putLong("updDelayConnect", value))
			return;
		this.updDelayConnect = value;
	}

	@Override
	public void setAnalytics(boolean value)
	{
		if(!putBoolean("askBeforeExiting", value))
			return;
		this.askBeforeExiting = value;
	}

	/**
	 * Writes "clientNameSetting", which isSecure reads back.
	 */
	@Override
	public void setStrictSsl(boolean value)
	{
		if(!putBoolean("clientNameSetting", value))
			return;
		this.clientNameSetting = value;
	}

	@Override
	public void setMaxSize(long value)
	{
		if(!putLong("inactivityTimeout", value))
			return;
		this.inactivityTimeout = value;
	}

	/**
	 * Writes "AutoUsbRedirection", which isAutoUsbRedirection in the base class reads.
	 */
	@Override
	public void setWarnOnExit(boolean value)
	{
		if(!putBoolean("AutoUsbRedirection", value))
			return;
		this.autoUsbRedirection = value;
	}

	/**
	 * Writes "launchPreference", which getLayout reads back.
	 */
	@Override
	public void setRetryDelay(int value)
	{
		if(!putInt("launchPreference", value))
      return;
		this.launchPreference = value;
	}

	@Override
	public void setLastAccess(long value)
	{
		if(!putLong("udpDelayReconnect", value))
			return;
		this.udpDelayReconnect = value;
	}

	@Override
	public void setMaxRetries(int value)
	{
		if(!putInt("screenLayout", value))
			return;
		this.screenLayout = value;
	}

	@Override
	public void setFontSize(int value)
	{
		if(!putInt("audio", value))
			return;
		this.audio = value;
	}

	@Override
	public void setAutoLogin(boolean value)
	{
		if(!putBoolean("usageStats", value))
			return;
		this.usageStats = value;
	}

	/**
	 * The key starts with a capital D, matching the one loadPreferences reads for
	 * isChannelMonitoringDisabled.
	 */
	@Override
	public void setCrashReporting(boolean value) {
		if(!putBoolean("DisableChannelMonitoringWarnings", value))
			return;
		this.disableChannelMonitoringWarnings = value;
	}

	@Override
	public void setRequireAuth(boolean value)
	{
		if(!putBoolean("offline", value))
			return;
		this.offline = value;
	}

	/**
	 * Writes despite its name: stores value under "keyboardmap", updates keyboardMap only on
	 * success and returns whether the write succeeded.
	 */
	@Override
	public boolean isExpired(long value) {
		if(!putLong("keyboardmap", value))
			return false;
		this.keyboardMap = value;
		return true;
	}

	/**
	 * The key "useredtSetting" has a lower-case e, unlike the field; isRemote reads it back.
	 */
	@Override
	public void setDebugMode(boolean value)
	{
		if(!putBoolean("useredtSetting", value))
			return;
		this.userEdtSetting = value;
	}

	@Override
	public void setSilent(boolean value)
	{
		if(!putBoolean("keepDisplayOn", value))
			return;
		this.keepDisplayOn = value;
	}

	@Override
	public void setHighContrast(boolean value)
	{
		if(!putBoolean("predictiveText", value))
			return;
		this.predictiveText = value;
	}

}
