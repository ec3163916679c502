/*
 * Adapts the typed settings interface to a key-value preference storage. Each getter or setter
 * switches on the SettingType and forwards to one storage accessor, translating enum choices into
 * the integer codes or booleans that storage holds. Reads return a fixed fallback (-1, -1, "" or
 * false) for types they do not handle, and setters ignore such types without error.
 * clearPreferences rewrites a fixed set of defaults through the same setters, so changing a code
 * mapping also changes what a reset writes. Key-level override tracking is not kept here but is
 * forwarded to the preferences service.
 */
package com.pelvaro.client.Receiver.presenters;

import android.content.Context;

import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.AudioSetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.DefaultBoolean;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.DisplaySetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.LayoutSetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.OrientationSetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SDCardSetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SSLSdkSetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SettingType;
import com.pelvaro.client.Receiver.contracts.PreferencesStore;
import com.pelvaro.client.Receiver.repository.storage.PreferencesStorage;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.autoconfig.PreferencesService;

import java.util.Set;
import java.util.function.Consumer;

/**
 * Callers holding this through the PreferencesStore interface see typed settings and never the
 * storage accessors behind them.
 */
public class PreferencesPresenter implements PreferencesStore {
	/**
	 * Backend for every setting read and write in this class; protected and non-final, so a
	 * subclass can replace the instance the constructor builds from the Context.
	 */
	protected com.pelvaro.client.Receiver.repository.storage.PreferenceStore storage;

	/**
	 * Receives only the override-tracking calls made by observeStringSet and
	 * markPreferenceAsModified; no setting value passes through it.
	 */
	private final PreferencesService preferencesService;

	/**
	 * Builds a new PreferencesStorage from the Context on each construction and keeps the given
	 * service as it is.
	 */
	public PreferencesPresenter(Context context, PreferencesService preferencesService) {
		this.storage = new PreferencesStorage(context);
		this.preferencesService = preferencesService;
	}

	@Override
	public long getLongSetting(PreferencesContract.SettingType setting) {
		// Each long setting maps to one storage getter. Any other type, including enum and string
		// settings, falls to the -1 default, which a caller cannot tell apart from a stored value
		// of -1.
		switch (setting) {
			case ExtendedKeyboardMap:
				return storage.getLastSyncTime();
			case tcpConnectDelaySetting:
				return storage.getStartTime();
			case udpConnectDelaySetting:
				return storage.getQuota();
			case tcpReConnectDelaySetting:
				return storage.getExpiryTime();
			case udpReConnectDelaySetting:
				return storage.getCacheSize();
			case inactivityTimeoutSetting:
				return storage.getFileSize();
			default:
				return -1;
		}
	}

    @Override
    public <T extends Enum<T>> void setEnumSetting(PreferencesContract.SettingType setting, Enum<T> value) {
        // The setting type decides how value is cast. Passing an enum of another class to a case
        // that casts throws ClassCastException, and a null setting throws NullPointerException
        // from the switch. Types with no case, such as the long and string settings, are ignored
        // without error.
        switch (setting) {
            case DisplaySetting:
                PreferencesContract.DisplaySetting displaySetting = (PreferencesContract.DisplaySetting) value;
                int resolutionType = 0; // Display Setting resolution type is 0 by default

                // Only four display choices have their own code, and every other DisplaySetting
                // keeps 0. For example, RESOLUTION_0_5_X stores 6 and RESOLUTION_FIT_TO_SCREEN
                // stores 1. A null value reaches this inner switch and throws
                // NullPointerException.
                switch (displaySetting) {
                    case RESOLUTION_FIT_TO_SCREEN:
                        resolutionType = 1;
                        break;
                    case RESOLUTION_0_5_X:
                        resolutionType = 6;
                        break;
                    case RESOLUTION_FOR_METRO_APPS:
                        resolutionType = 7;
                        break;
                    case MATCH_CLIENT_DPI:
                        resolutionType = 8;
                        break;
                }

                storage.setPort(resolutionType);
                break;
            case LayoutSetting:
                PreferencesContract.LayoutSetting layoutSetting = (PreferencesContract.LayoutSetting) value;
                int layoutType = 0; // layout type is 0 by default

                // Device at left stores 2 and device at right stores 1. LAYOUT_AUTO, which
                // clearPreferences writes, has no case here and so stores 0.
                switch (layoutSetting) {
                    case LAYOUT_DEVICE_AT_LEFT:
                        layoutType = 2;
                        break;
                    case LAYOUT_DEVICE_AT_RIGHT:
                        layoutType = 1;
                        break;
                }

                storage.setMaxRetries(layoutType);
                break;
            case OrientationSetting:
                PreferencesContract.OrientationSetting orientationSetting = (PreferencesContract.OrientationSetting) value;
                int orientationType = 0; // Default orientation type

                // Portrait stores 1 and landscape stores 2; any other orientation, such as
                // ORIENTATION_AUTO written by clearPreferences, stores 0.
                switch (orientationSetting) {
                    case ORIENTATION_PORTRAIT:
                        orientationType = 1;
                        break;
                    case ORIENTATION_LANDSCAPE:
                        orientationType = 2;
                        break;
                }

                storage.setOrientation(orientationType);
                break;
            case AudioSetting:
                PreferencesContract.AudioSetting audioSetting = (PreferencesContract.AudioSetting) value;
                int audioType = 2; // Every option other than AUDIO_DISABLED stores 2

                // Only AUDIO_DISABLED changes the code, so AUDIO_ENABLE_ALL written on reset
                // stores 2.
                switch (audioSetting)
                {
                    case AUDIO_DISABLED:
                        audioType = 0;
                        break;
                }

                storage.setFontSize(audioType);
                break;
            case SSLSdkSetting:
                PreferencesContract.SSLSdkSetting sslSdkSetting = (PreferencesContract.SSLSdkSetting) value;
                int sslSdkType = 1; // Default SSL type

                // The listed choices store 2, 4 and 16, and any unlisted choice stores 1.
                // SSLSDK_TLSV_DEFAULT, used by clearPreferences, has no case and therefore stores
                // 1.
                switch (sslSdkSetting)
                {
                    case SSLSDK_TLSV_TLS11:
                        sslSdkType = 2;
                        break;
                    case SSLSDK_TLSV_TLS12:
                        sslSdkType = 4;
                        break;
                    case SSLSDK_TLSV_NETSCALER_COMPATIBILITY_MODE:
                        sslSdkType = 16;
                        break;
                }

                storage.setColorTheme(sslSdkType);
                break;
            case SDCardSetting:
                PreferencesContract.SDCardSetting sdCardSetting = (PreferencesContract.SDCardSetting) value;
                int sdCardType = 0; // Default SDCard access level

                // Full, read-only and ask-each-time store 1, 2 and 3; SDCARD_ACCESS_LEVEL_NONE and
                // any other choice store 0.
                switch (sdCardSetting)
                {
                    case SDCARD_ACCESS_LEVEL_FULL:
                        sdCardType = 1;
                        break;
                    case SDCARD_ACCESS_LEVEL_READONLY:
                        sdCardType = 2;
                        break;
                    case SDCARD_ACCESS_LEVEL_ASK_EACH_TIME:
                        sdCardType = 3;
                        break;
                }

                storage.setIconSize(sdCardType);
                break;
            // The DefaultBoolean cases store true only for DefaultBoolean.True. False and a null
            // value both store false, because casting null succeeds and the == comparison is then
            // false.
            case ClipboardSetting:
                PreferencesContract.DefaultBoolean clipboardSetting = (PreferencesContract.DefaultBoolean) value;
                storage.setPinEnabled(clipboardSetting == PreferencesContract.DefaultBoolean.True);
                break;
            case IMESetting:
                PreferencesContract.DefaultBoolean IMESetting = (PreferencesContract.DefaultBoolean) value;
                storage.setReadOnly(IMESetting == PreferencesContract.DefaultBoolean.True);
                break;
            case KeyboardSyncSetting:
                PreferencesContract.DefaultBoolean keyboardSyncSetting = (PreferencesContract.DefaultBoolean) value;
                storage.setShowHelp(keyboardSyncSetting == PreferencesContract.DefaultBoolean.True);
                break;
            case WorkspaceHubSetting:
                PreferencesContract.DefaultBoolean workspaceHubSetting = (PreferencesContract.DefaultBoolean) value;
                storage.setAllowCellular(workspaceHubSetting == PreferencesContract.DefaultBoolean.True);
                break;
            case PredTextSetting:
                PreferencesContract.DefaultBoolean predTextSetting = (PreferencesContract.DefaultBoolean) value;
                storage.setHighContrast(predTextSetting == PreferencesContract.DefaultBoolean.True);
                break;
            case EDTSetting:
                PreferencesContract.DefaultBoolean EDTSetting = (PreferencesContract.DefaultBoolean) value;
                storage.setNotifications(EDTSetting == PreferencesContract.DefaultBoolean.True);
                break;
            case UserEDTSetting:
                PreferencesContract.DefaultBoolean UserEDTSetting = (PreferencesContract.DefaultBoolean) value;
                storage.setDebugMode(UserEDTSetting == PreferencesContract.DefaultBoolean.True);
                break;
            case EDTStackParameters:
                PreferencesContract.DefaultBoolean EDTStackParameters = (PreferencesContract.DefaultBoolean) value;
                storage.setWifiOnly(EDTStackParameters == PreferencesContract.DefaultBoolean.True);
                break;
            case parallelConnect:
                PreferencesContract.DefaultBoolean parallelConnect = (PreferencesContract.DefaultBoolean) value;
                storage.setShowSplash(parallelConnect == PreferencesContract.DefaultBoolean.True);
                break;
            case KeepDisplayOn:
                PreferencesContract.DefaultBoolean keepDisplayOn = (PreferencesContract.DefaultBoolean) value;
                storage.setSilent(keepDisplayOn == PreferencesContract.DefaultBoolean.True);
                break;
            case AskBeforeExiting:
                PreferencesContract.DefaultBoolean askBeforeExiting = (PreferencesContract.DefaultBoolean) value;
                storage.setAnalytics(askBeforeExiting == PreferencesContract.DefaultBoolean.True);
                break;
            case ShowExtendedKeyboard:
                PreferencesContract.DefaultBoolean ShowExtendedKeyboard = (PreferencesContract.DefaultBoolean) value;
                storage.toggleKeepAlive(ShowExtendedKeyboard == PreferencesContract.DefaultBoolean.True);
                break;
            case RsaSoftTokenGloballyEnabledSetting:
                PreferencesContract.DefaultBoolean rsaSoftTokenGloballyEnabledSetting = (PreferencesContract.DefaultBoolean) value;
                storage.toggleRoaming(rsaSoftTokenGloballyEnabledSetting == PreferencesContract.DefaultBoolean.True);
                break;
            case StrictCertificateValidation:
                PreferencesContract.DefaultBoolean strictCertificateValidation = (PreferencesContract.DefaultBoolean) value;
                storage.setFirstRun(strictCertificateValidation == PreferencesContract.DefaultBoolean.True);
                break;
            case AllowLegacyStoreAccess:
                PreferencesContract.DefaultBoolean allowLegacyStoreAccess = (PreferencesContract.DefaultBoolean) value;
                storage.setVerbose(allowLegacyStoreAccess == PreferencesContract.DefaultBoolean.True);
                break;
            case UsageStats:
                PreferencesContract.DefaultBoolean usageStats = (PreferencesContract.DefaultBoolean) value;
                storage.setAutoLogin(usageStats == PreferencesContract.DefaultBoolean.True);
                break;
            case RTMEAccess:
                PreferencesContract.DefaultBoolean rtmeAccess = (PreferencesContract.DefaultBoolean) value;
                storage.setRememberMe(rtmeAccess == PreferencesContract.DefaultBoolean.True);
                break;
			case LAUNCH_PREFERENCE:
				PreferencesContract.LaunchPreferenceSetting launchPreferenceSetting = (PreferencesContract.LaunchPreferenceSetting) value;
				// The stored number is the enum constant's ordinal, so inserting or reordering
				// LaunchPreferenceSetting constants changes the meaning of values already saved. A
				// null value throws NullPointerException from ordinal().
				storage.setRetryDelay(launchPreferenceSetting.ordinal());
				break;
            // These four cases compare with equals instead of casting. A value of any enum type is
            // accepted, and anything other than DefaultBoolean.True stores false, but a null value
            // throws NullPointerException.
            case AutoUsbRedirection:
                storage.setWarnOnExit(value.equals(PreferencesContract.DefaultBoolean.True));
                break;
            case DisableChannelMonitoringWarnings:
                storage.setCrashReporting(value.equals(PreferencesContract.DefaultBoolean.True));
                break;
            case OFFLINE:
                storage.setRequireAuth(value.equals(PreferencesContract.DefaultBoolean.True));
                break;
            case TELEMETRY_LAUNCH_FEASIBLE:
                storage.setSyncEnabled(value.equals(PreferencesContract.DefaultBoolean.True));
                break;
        }
    }

	/**
	 * Resets a fixed list of settings by calling the public setters in turn, so each default
	 * passes through the same code translation as a user change; LAYOUT_AUTO becomes 0 and
	 * SSLSDK_TLSV_DEFAULT becomes 1. Types not written here keep their stored values. Examples are
	 * StrictCertificateValidation, AllowLegacyStoreAccess, RsaSoftTokenGloballyEnabledSetting,
	 * LAUNCH_PREFERENCE, AutoUsbRedirection, DisableChannelMonitoringWarnings, OFFLINE,
	 * TELEMETRY_LAUNCH_FEASIBLE and clientNameSetting.
	 */
	@Override
	public void clearPreferences() {
		setEnumSetting(SettingType.DisplaySetting, DisplaySetting.RESOLUTION_FIT_TO_SCREEN);
		setEnumSetting(SettingType.LayoutSetting, LayoutSetting.LAYOUT_AUTO);
		setEnumSetting(SettingType.PredTextSetting, DefaultBoolean.False);
		setEnumSetting(SettingType.ShowExtendedKeyboard, DefaultBoolean.True);
		setLongSetting(SettingType.ExtendedKeyboardMap, 60263761301L); // Default extended keyboard key map
		setEnumSetting(SettingType.IMESetting, DefaultBoolean.True);
		setEnumSetting(SettingType.KeyboardSyncSetting, DefaultBoolean.False);
		setEnumSetting(SettingType.WorkspaceHubSetting, DefaultBoolean.False);
		setEnumSetting(SettingType.AudioSetting, AudioSetting.AUDIO_ENABLE_ALL);
		setEnumSetting(SettingType.SSLSdkSetting, SSLSdkSetting.SSLSDK_TLSV_DEFAULT);
		setEnumSetting(SettingType.SDCardSetting, SDCardSetting.SDCARD_ACCESS_LEVEL_NONE);
		setEnumSetting(SettingType.AskBeforeExiting, DefaultBoolean.True);
		setEnumSetting(SettingType.ClipboardSetting, DefaultBoolean.False);
		setEnumSetting(SettingType.EDTSetting, DefaultBoolean.True);
		setEnumSetting(SettingType.UserEDTSetting, DefaultBoolean.True);
		setEnumSetting(SettingType.EDTStackParameters, DefaultBoolean.True);
		setEnumSetting(SettingType.parallelConnect, DefaultBoolean.True);
		setLongSetting(SettingType.tcpConnectDelaySetting, 0);
		setLongSetting(SettingType.udpConnectDelaySetting, 0);
		setLongSetting(SettingType.tcpReConnectDelaySetting, 0);
		setLongSetting(SettingType.udpReConnectDelaySetting, 0);
		// The inactivity timeout resets to -1, while the four delay settings just before it reset
		// to 0.
		setLongSetting(SettingType.inactivityTimeoutSetting, -1);
		// An empty client name goes through setStringSetting, the only string setting this class
		// stores.
		setStringSetting(SettingType.clientName, "");
		setEnumSetting(SettingType.OrientationSetting, OrientationSetting.ORIENTATION_AUTO);
		setEnumSetting(SettingType.KeepDisplayOn, DefaultBoolean.False);
		setEnumSetting(SettingType.UsageStats, DefaultBoolean.True);
		setEnumSetting(SettingType.RTMEAccess, DefaultBoolean.False);
	}

	@Override
	public void setLongSetting(SettingType setting, long value) {
		// Handles the same six long types as getLongSetting, each routed to one storage call; any
		// other type, including every enum setting, is dropped without error.
		switch (setting) {
			case ExtendedKeyboardMap:
				storage.isExpired(value);
				break;
			case tcpConnectDelaySetting:
				storage.setTimestamp(value);
				break;
			case udpConnectDelaySetting:
				storage.setOffset(value);
				break;
			case tcpReConnectDelaySetting:
				storage.setDeadline(value);
				break;
			case udpReConnectDelaySetting:
				storage.setLastAccess(value);
				break;
			case inactivityTimeoutSetting:
				storage.setMaxSize(value);
		}
	}

    @Override
    public int getIntSetting(SettingType setting) {
        // Returns the stored integer code for enum-backed settings and 1 or 0 for boolean-backed
        // ones, so the caller gets a raw number rather than an enum constant. Types with no case,
        // such as the long settings or clientName, return -1.
        switch (setting) {
            case DisplaySetting:
                return storage.getRefreshInterval();
            case LayoutSetting:
                return storage.getPriority();
			case OrientationSetting:
				return storage.getOrientation();
			case AudioSetting:
				return storage.getVersion();
			case SSLSdkSetting:
				return storage.getDisplayMode();
			case SDCardSetting:
				return storage.getErrorCount();
			case ClipboardSetting:
				return storage.isTrusted() ? 1 : 0;
			case IMESetting:
				return storage.isDebuggable() ? 1 : 0;
			case KeyboardSyncSetting:
				return storage.isReachable() ? 1 : 0;
			case WorkspaceHubSetting:
				return storage.isEnabled() ? 1 : 0;
			case PredTextSetting:
				return storage.isLocked() ? 1 : 0;
			case EDTSetting:
				return storage.isConnected() ? 1 : 0;
			case UserEDTSetting:
				return storage.isRemote() ? 1 : 0;
			case EDTStackParameters:
				return storage.isUpgradeNeeded() ? 1 : 0;
			case parallelConnect:
				return storage.isDirty() ? 1 : 0;
			case KeepDisplayOn:
				return storage.isAutoUpdate() ? 1 : 0;
			case AskBeforeExiting:
				return storage.isValid() ? 1 : 0;
			case ShowExtendedKeyboard:
				return storage.isLoggedIn() ? 1 : 0;
			case StrictCertificateValidation:
				return storage.isCompressed() ? 1 : 0;
			case AllowLegacyStoreAccess:
				return storage.isOffline() ? 1 : 0;
			case RsaSoftTokenGloballyEnabledSetting:
				return storage.isRsaSoftTokenEnabledGlobally() ? 1 : 0;
			case UsageStats:
				return storage.isHidden() ? 1 : 0;
			case RTMEAccess:
				return storage.isSupported() ? 1 : 0;
            case AutoUsbRedirection:
                return storage.isAutoUsbRedirection() ? 1 : 0;
            case DisableChannelMonitoringWarnings:
                return storage.isChannelMonitoringDisabled() ? 1 : 0;
            case OFFLINE:
                return storage.isMetered() ? 1 : 0;
            case TELEMETRY_LAUNCH_FEASIBLE:
                return storage.isDefault() ? 1 : 0;
			case LAUNCH_PREFERENCE:
				// LAUNCH_PREFERENCE comes back as a plain integer and is not turned back into a
				// LaunchPreferenceSetting constant.
				return storage.getLayout();
		}

        return -1;
    }

	@Override
	public void setBooleanSetting(SettingType setting, boolean value) {
		// clientNameSetting is the only boolean setting here. Every other type is ignored on write
		// and reads back as false in getBooleanSetting.
		if (setting == SettingType.clientNameSetting) {
			storage.setStrictSsl(value);
		}
	}

	@Override
	public void setStringSetting(SettingType setting, String value) {
		// clientName is the only string setting. Other types are ignored here and read back as the
		// empty string in getStringSetting.
		if (setting == SettingType.clientName) {
			storage.setLanguage(value);
		}
	}

	@Override
	public String getStringSetting(SettingType setting) {
		if (setting == SettingType.clientName) {
			return storage.getDeviceId();
		}
		return "";
	}

	@Override
	public boolean getBooleanSetting(SettingType setting) {
		if (setting == SettingType.clientNameSetting) {
			return storage.isSecure();
		}
		return false;
	}

	@Override
	public void observeStringSet(Consumer<Set<String>> subscriber) {
		AppLog.info("PreferencesPresenter", "getNonUserOverridableKeys: Getting keys.");
		// Hands the subscriber to the preferences service, which decides when it is called and
		// with which key set; this class keeps no copy of the keys.
		preferencesService.getNonUserOverridableKeys(subscriber);
	}

	@Override
	public void markPreferenceAsModified(String key) {
		AppLog.info("PreferencesPresenter", "markPreferenceAsModified: Marking as modified: " + key);
		// Only the service is told. Local storage is not changed, so the setting keeps whatever
		// value a setter last wrote.
		preferencesService.markPreferenceAsModified(key);
	}
}
