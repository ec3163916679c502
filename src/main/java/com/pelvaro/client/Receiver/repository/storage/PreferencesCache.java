/*
 * Keeps an in-memory copy of client settings read from the multiprocess preference store named
 * "HDX". The constructor saves the context, opens the store and copies each stored value into a
 * protected field, using defaults that mostly repeat the field initializers, so subclasses read
 * settings from the fields instead of the store. Keyboard sync is kept in the app's default shared
 * preferences instead, and it is seeded there from the stored localIME value the first time it is
 * missing.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferences;

public class PreferencesCache
{
	/**
	 * These initializers hold until loadPreferences runs, and they equal the defaults it passes to
	 * the store, except for localIme.
	 */
	protected long tcpDelayConnect = 0;
	protected long updDelayConnect = 0;
	protected long tcpDelayReconnect = 0;
	protected long udpDelayReconnect = 0;
	protected long inactivityTimeout = -1;
	protected int sessionResolution = 1;
	protected int sdCardAccessLevel = 0;
	protected int screenLayout = 0;
	protected int screenOrientation = 0;
	protected int audio = 2;
	protected int sslSdkVersion = 1;
	protected long keyboardMap = 60263761301L;

	protected boolean keepDisplayOn = false;
	protected boolean clipboardAccess = true;
	protected boolean enableExtendedKeyboard = true;

	protected boolean predictiveText = false;

	protected boolean edtSetting = true;

	protected boolean userEdtSetting = true;

	protected boolean edtStackParameter = true;

	protected boolean parallelConnect = true;

	// For enabling soft keyboard synchronization with remote
	protected boolean keyboardSync;
	protected boolean enableWorkspaceHub;
	protected boolean askBeforeExiting = true;
	protected boolean strictCertificateValidation;
	protected boolean disableChannelMonitoringWarnings;

	protected boolean usageStats = true;

	protected boolean rtmeAccess;

	protected boolean autoUsbRedirection;

	protected boolean offline;

	protected boolean telemetryLaunchFeasible;
	protected int launchPreference;

	/// RSA soft token enabled globally.
	protected boolean rsaSoftTokenEnabledGlobally = true;

	protected boolean allowLegacyStoreAccess;

	protected long lastTimeStamp = 0;

	protected MultiprocessPreferences preferences;

	protected String clientName="";
	protected boolean clientNameSetting = false;
	private Context context;

	/**
	 * The locale check only lasts until loadPreferences, which replaces it with the stored
	 * "localIME" value or true.
	 */
	protected boolean localIme = (AndroidUtil.isJapanese() || AndroidUtil.isKorean() || AndroidUtil.isChinese());

	public PreferencesCache(Context ctx)
	{
		initContext(ctx);

	}
	/**
	 * The order matters: context must be set before createPreferences uses it, and preferences
	 * must exist before loadPreferences reads from it.
	 */
	private void initContext(Context ctx) {
	    this.context = ctx;
	    preferences = createPreferences();
		loadPreferences();
		
	}
	/**
	 * Keys are case-sensitive, and several differ from their field names, for example
	 * "keyboardmap", "useredtSetting", "sslsdk2060", "RTMEAccess" and
	 * "DisableChannelMonitoringWarnings". A setting's key must therefore match exactly here and in
	 * its setter.
	 */
	private void loadPreferences() {
		keepDisplayOn = preferences.getBoolean("keepDisplayOn", false);
		sessionResolution = preferences.getInt("sessionResolution", 1);
		enableExtendedKeyboard = preferences.getBoolean("enableExtendedKeyboard",true);
		keyboardMap = preferences.getLong("keyboardmap",60263761301L);
		sdCardAccessLevel =preferences.getInt("sdCardAccessLevel", 0);
		predictiveText = preferences.getBoolean("predictiveText", false);
		edtSetting = preferences.getBoolean("edtSetting",true);
		userEdtSetting = preferences.getBoolean("useredtSetting",true);
		edtStackParameter = preferences.getBoolean("edtStackParameter",true);
		parallelConnect = preferences.getBoolean("parallelConnect", true);

		tcpDelayConnect = preferences.getLong("tcpDelayConnect", 0);
		updDelayConnect = preferences.getLong("updDelayConnect", 0);
		tcpDelayReconnect = preferences.getLong("tcpDelayReconnect", 0);
		udpDelayReconnect =preferences.getLong("udpDelayReconnect", 0);
		inactivityTimeout = preferences.getLong("inactivityTimeout", -1);

		localIme = preferences.getBoolean("localIME", true);
		clientName = preferences.getString("clientName", "");
		clientNameSetting = preferences.getBoolean("clientNameSetting", false);
		// Any existing "localIME" entry is written back with the value just read.
		if(preferences.contains("localIME"))
		{
		    preferences.putBoolean("localIME", localIme);
		}
		
		// The keyboard sync value is kept in the default shared preferences; seed it once if missing
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getApplication().getApplicationContext());
		if(pref.contains("keyboardSync")) {
			keyboardSync = pref.getBoolean("keyboardSync", false);
		} else {
			// On first load the value comes from "localIME" with a default of false, not the true
			// used for localIme above. With no "localIME" entry, keyboardSync becomes false and is
			// saved, so later loads keep false even after localIME changes.
			keyboardSync = preferences.getBoolean("localIME", false);
			pref.edit().putBoolean("keyboardSync", keyboardSync).apply();
            // The HDX copy is updated only when it already has a keyboardSync key; no new key is
            // created there.
            if(preferences.contains("keyboardSync"))
            {
                preferences.putBoolean("keyboardSync", keyboardSync);
            }
		}
		offline = preferences.getBoolean("offline", false);
		enableWorkspaceHub = preferences.getBoolean("enableWorkspaceHub", false);
		clipboardAccess = preferences.getBoolean("clipboardAccess", true);
		askBeforeExiting = preferences.getBoolean("askBeforeExiting", true);

		audio = preferences.getInt("audio", 2);
		screenLayout = preferences.getInt("screenLayout", 0);
		screenOrientation = preferences.getInt("screenOrientation", 0);
		sslSdkVersion = preferences.getInt("sslsdk2060", 1);

		usageStats = preferences.getBoolean("usageStats", true);
		rtmeAccess = preferences.getBoolean("RTMEAccess", false);
		autoUsbRedirection = preferences.getBoolean("AutoUsbRedirection", false);

		telemetryLaunchFeasible = preferences.getBoolean("telemetryLaunchFeasible", false);
		launchPreference = preferences.getInt("launchPreference", 0);

		lastTimeStamp = preferences.getLong("lastTimeStamp", 0);
	    allowLegacyStoreAccess = preferences.getBoolean("allowLegacyStoreAccess", false);
		rsaSoftTokenEnabledGlobally = preferences.getBoolean("rsaSoftTokenEnabledGlobally", true);
		strictCertificateValidation = preferences.getBoolean("strictCertificateValidation", false);
        disableChannelMonitoringWarnings = preferences.getBoolean("DisableChannelMonitoringWarnings", false);

	}

    public boolean isChannelMonitoringDisabled()
    {
        return disableChannelMonitoringWarnings;
    }

    public boolean isAutoUsbRedirection() {
		return autoUsbRedirection;
	}
    
    /**
     * Package-private and overridable within this package; because the constructor calls it, an
     * override runs before the subclass's own field initializers.
     */
    MultiprocessPreferences createPreferences() {
        return MultiprocessPreferenceHelper.getPreferences(context, "HDX");
    }
}
