/*
 * Builds layered PropertySource views over a base source for the session profile, under keys made
 * by buildKey from "user", "profile" and a setting name. Each factory wraps the source it is
 * given: aliasAware hides some keys while a related switch in the base reads false, withLaunchArgs
 * stores accepted "name=value" arguments, and withSharedPreferences answers profile keys from
 * stored entries named by legacy field names. Callers can chain them by passing one result in as
 * the next base. Two static maps join profile keys to legacy names and to the switches that gate
 * them.
 */
package com.pelvaro.hdx.client.icaprofile;

import com.pelvaro.hdx.client.icaprofile.PropertySource.PropertyReader;
import app.logging2.Logger2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import static com.pelvaro.hdx.client.icaprofile.PropertySource.PropertyReader.buildKey;

public class ICAProfile
{
	/**
	 * Public keys let other code read and write the same profile entries that the maps and
	 * factories below use.
	 */
	public final static String extendedKeyboardEnabledKey = buildKey("user", "profile", "isExtendedKeyboardEnabled");
	public final static String extendedKeyboardMapKey = buildKey("user", "profile", "extendedKeyboardMap");
	public final static String sessionResolutionKey = buildKey("user", "profile", "sessionResolution");
	public final static String screenLayoutKey = buildKey("user", "profile", "screenLayout");
	public final static String keepScreenOnKey = buildKey("user", "profile", "isKeepScreenOn");
	public final static String screenOrientationKey = buildKey("user", "profile", "screenOrientation");
	private final static String smartcardEnabledKey = buildKey("user", "profile", "isUsingSmartCardAuth");
	public final static String smartcardSupportDetectedKey = buildKey("user", "profile", "smartcardsupportdetected");
	public final static String localImeKey = buildKey("user", "profile", "localIME");
	public final static String predictiveTextKey = buildKey("user", "profile", "predictiveText");
	public final static String keyboardSyncKey = buildKey("user", "profile", "keyboardSync");
	public final static String clipboardAccessKey = buildKey("user", "profile", "clipboardAccessSetting");
	public final static String sdCardAccessLevelKey = buildKey("user", "profile", "sdCardAccessLevel");
    public final static String audioSettingKey = buildKey("user", "profile", "audioSetting");
    public final static String sslsdkTlsVersionKey = buildKey("user", "profile", "sslsdktlsv");
    public final static String edtSettingKey = buildKey("user", "profile", "edtSetting");
    public final static String edtStackParametersKey = buildKey("user", "profile", "edtStackParameters");
    public final static String parallelConnectKey = buildKey("user", "profile", "parallelConnect");
    public final static String tcpDelayConnectKey = buildKey("user", "profile", "tcpDelayConnect");
    public final static String udpDelayConnectKey = buildKey("user", "profile", "udpDelayConnect");
    public final static String tcpDelayReconnectKey = buildKey("user", "profile", "tcpDelayReConnect");
    public final static String udpDelayReconnectKey = buildKey("user", "profile", "udpDelayReConnect");
    public final static String strictCertificateValidationKey = buildKey("user", "profile", "strictCertificateValidation");
    // Workspace Hub
    public final static String workspaceHubEnabledKey = buildKey("user", "profile", "enableWorkspaceHub");
    public final static String askBeforeExitingKey = buildKey("user", "profile", "askBeforeExiting");
    //Flag for determining if usage stats are enabled
    public final static String usageStatsKey = buildKey("user", "profile", "usageStats");
    //Flag for determining if RTME is enabled
    public final static String rtmeAccessKey = buildKey("user", "profile", "RTMEAccess");
    public final static String DPI_MATCHING_KEY = buildKey("user", "profile", "dpiMatching");
    //AutoUSBredirection
    private final static String autoUsbRedirectionKey = buildKey("user", "profile", "AutoUsbRedirection");
    private final static String disableChannelMonitoringWarningsKey = buildKey("user", "profile", "DisableChannelMonitoringWarnings");


    /**
     * Accepted bare argument names for withLaunchArgs; built before the maps so the whitelist is
     * ready when the class initialises.
     */
    private final static Set<String> launchArgumentKeys = createLaunchArgumentKeys();

    /**
     * Translates each profile key into the field name used in shared preferences, so
     * keepScreenOnKey is looked up as "keepDisplayOn" by withSharedPreferences.
     */
    private final static Map<String, String> legacyKeyMap = new HashMap<String, String>() {{
            put(extendedKeyboardMapKey, "keyboardmap");
            put(extendedKeyboardEnabledKey, "enableExtendedKeyboard");
            put(screenOrientationKey, "screenOrientation");
            put(screenLayoutKey, "screenLayout");
            put(sessionResolutionKey, "sessionResolution");
            put(keepScreenOnKey, "keepDisplayOn");
            put(askBeforeExitingKey, "askBeforeExiting");
            put(localImeKey, "localIME");
            put(keyboardSyncKey, "keyboardSync");
            put(predictiveTextKey, "predictiveText");
            put(sslsdkTlsVersionKey, "sslsdk2060");
            put(audioSettingKey, "audio");
        	put(clipboardAccessKey, "clipboardAccess");
        	put(sdCardAccessLevelKey, "sdCardAccessLevel");
            put(edtSettingKey, "edtSetting");
            put(edtStackParametersKey, "edtStackParameter");
            put(parallelConnectKey, "parallelConnect");
            put(tcpDelayConnectKey, "tcpDelayConnect");
            put(udpDelayConnectKey, "updDelayConnect");
            put(tcpDelayReconnectKey, "tcpDelayReconnect");
            put(udpDelayReconnectKey, "udpDelayReconnect");
            put(strictCertificateValidationKey, "strictCertificateValidation");
            put(workspaceHubEnabledKey, "enableWorkspaceHub");
            put(usageStatsKey, "usageStats");
            put(rtmeAccessKey, "RTMEAccess");
            put(autoUsbRedirectionKey, "AutoUsbRedirection");
            put(disableChannelMonitoringWarningsKey, "DisableChannelMonitoringWarnings");
	    }};

  /**
   * Maps a key to the switch that gates it: resolveAlias returns the key's value only while the
   * switch reads true in the base, with true passed as the default when the switch is missing.
   */
  private final static Map<String, String> fallbackKeyMap = new HashMap<String, String>() {{
    put(clipboardAccessKey, "ClipboardAllowed");
    put(sdCardAccessLevelKey, "CDMAllowed");
    put(audioSettingKey, "ClientAudio");

    // These entries run the other way: a raw key is hidden while the profile switch it maps to
    // reads false.
    put("HDXoverUDP", edtSettingKey);

    put("EDTStackParameters", edtStackParametersKey);

    // EDT tuning keys, both bare and under the user WFClient section, are all hidden while
    // edtStackParametersKey reads false.
    put("udtMSS", edtStackParametersKey);
    put("udtRCVBUF", edtStackParametersKey);
    put("udtSNDBUF", edtStackParametersKey);
    put("udtUDPRCVBUF", edtStackParametersKey);
    put("udtUDPSNDBUF", edtStackParametersKey);
    put("udtNSGHAFTimeout", edtStackParametersKey);

    put(buildKey("user", "WFClient", "udtMSS"), edtStackParametersKey);
    put(buildKey("user", "WFClient", "udtRCVBUF"), edtStackParametersKey);
    put(buildKey("user", "WFClient", "udtSNDBUF"), edtStackParametersKey);
    put(buildKey("user", "WFClient", "udtUDPRCVBUF"), edtStackParametersKey);
    put(buildKey("user", "WFClient", "udtUDPSNDBUF"), edtStackParametersKey);
    put(buildKey("user", "WFClient", "udtNSGHAFTimeout"), edtStackParametersKey);
  }
  };

    /**
     * Returns the shared static map itself, so anything that writes to it changes lookups for
     * every profile.
     */
    static Map getLegacyKeyMap() {
		return legacyKeyMap;
	}
    
	/**
	 * The lambda calls resolveAlias on each lookup, so switch changes made in the base later still
	 * take effect.
	 */
	public static PropertySource aliasAware(PropertySource base) throws IOException {
		return mapKey -> {
			return resolveAlias (base, mapKey);
		};
	}

	public static PropertySource withLaunchArgs(PropertySource base, Iterable<String> argList) {
		MutableIcaProfile result = new FallbackProperties(base);

		// Splits at the first '=' and swallows the spaces around it; with limit 2, " localIME =
		// on=1 " becomes ["localIME", "on=1"].
		Pattern pat = Pattern.compile("\\s*=\\s*");
		for(String arg : argList) {
			String[] parts = pat.split(arg.trim(), 2);
			if(parts.length<1) continue;
			// An argument such as "=x" has an empty name and is dropped.
			if(parts[0].isEmpty()) continue;
			// Only whitelisted names are stored; a bare "localIME" with no '=' is stored as the
			// empty string.
			if(launchArgumentKeys.contains(parts[0])) {
				result.putProperty(buildKey("user", "profile", parts[0]),
						(parts.length<2 || parts[1].isEmpty()) ? "" : parts[1]);
			}
		}

		return result;
	}

	/**
	 * Method to read ICA configuration file into a Property source object.
	 * 
	 * @param base
	 * @param content
	 *            - ICA configuration file's content
	 * @return
	 * @throws IOException
	 */
	public static PropertySource fromIcaContent(PropertySource base, String content) throws IOException {
		return  new IcaFileProfile(base, content);
	}

    public static PropertySource withSharedPreferences(final PropertySource base,
			Map<String, ?> sharedPrefs) {
        // Lookups go through the legacy name: a mapped key reads the stored preference and falls
        // back to base when none is stored, and an unmapped key goes straight to base.
        MutableIcaProfile result = new MutableIcaProfile() {
            @Override
            public String getProperty(String mapKey) 
            {
            	String fieldName = (String) getLegacyKeyMap().get(mapKey);
            	if(fieldName == null) return base.getProperty(mapKey);
        		String value = super.getProperty(fieldName);
        		
            	return (value==null) ? base.getProperty(mapKey) : value;
            }
        };
        
        // Entries are stored under their raw preference names as strings; for example
        // {"keepDisplayOn": true} makes getProperty(keepScreenOnKey) return "true".
        Set<? extends Map.Entry<String, ?>> entries = sharedPrefs.entrySet();
        for(Map.Entry<String, ?> e : entries)
        	result.putProperty(e.getKey(), e.getValue().toString());
        return result;
	}

	/**
	 * Each name equals the last part of a profile constant, so buildKey("user", "profile",
	 * "isKeepScreenOn") in withLaunchArgs yields keepScreenOnKey.
	 */
	private static Set<String> createLaunchArgumentKeys() {
		Set<String> result = new HashSet<String>();
		result.add("isKeepScreenOn");
		result.add("sessionResolution");
		result.add("isExtendedKeyboardEnabled");
		result.add("extendedKeyboardMap");
		result.add("predictiveText");
		result.add("localIME");
		result.add("keyboardSync");
		result.add("screenOrientation");
		result.add("askBeforeExiting");
		result.add("smartcardsupportdetected");
		result.add("usageStats");
		result.add("RTMEAccess");
		return result;
	}

	/**
	 * Reads text in java.util.Properties line format; any failure, including null input, is logged
	 * at debug level and the Properties filled so far, possibly empty, is returned.
	 */
	public static Properties parseProperties(String args) {
        Properties props = new Properties();
        try {
	        // getBytes uses the platform charset while Properties.load reads ISO-8859-1, so
	        // non-Latin-1 text may not round-trip.
	        ByteArrayInputStream bais = new ByteArrayInputStream(args.getBytes());
	    	props.load(bais);    	
        } catch (Exception e) {
        	Logger2.debug("ICAProfile","Failed to get properties from ica file, "+e.getMessage());
        }
    	return props;
    }

	// Hides a property when the setting it depends on is switched off
	private static String resolveAlias (PropertySource base, String key)
	{
		String fieldName = fallbackKeyMap.get(key);
		// A key missing from fallbackKeyMap passes through; clipboardAccessKey returns null while
		// "ClipboardAllowed" reads false in the base.
		if (fieldName == null || PropertyReader.getBoolean(base, fieldName, true))
			return base.getProperty(key);
		else
			return null;

	}
}
