/*
 * Assembles the client profile as a stack of PropertySource layers, each wrapping the one before
 * as its fallback, so a later layer overrides an earlier one. The order is defaults, INI files,
 * optional ICA file text from the Intent, shared preferences, launch arguments, then the alias
 * filter and a restrictions logger. The remaining helpers read gateway, SSL and session settings
 * from a built profile and mostly prefer a bare key over its WFClient-section form.
 */
package com.pelvaro.hdx.client.icaprofile;

import android.content.Intent;

import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferences;
import com.pelvaro.hdx.client.LogHelper.Logger;
import com.pelvaro.hdx.client.icaprofile.PropertySource.LoggingPropertySource;
import com.pelvaro.hdx.client.icaprofile.PropertySource.PropertyReader;
import com.pelvaro.hdx.client.util.Converter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.pelvaro.hdx.client.icaprofile.PropertySource.PropertyReader.buildKey;

public class ProfileFactory {
    /**
     * Bottom layer, one instance shared by every built profile; "HDXoverUDP" and
     * "EDTStackParameters" stay visible through ICAProfile's alias filter because edtSettingKey
     * and edtStackParametersKey are set to "true" here.
     */
    public static final PropertySource defaultProfile = new MutableIcaProfile()
    {{
        putProperty(ICAProfile.clipboardAccessKey, Boolean.toString(true));
        putProperty(ICAProfile.audioSettingKey, Integer.toString(2));
        putProperty(ICAProfile.sdCardAccessLevelKey, Integer.toString(0));
        putProperty("HDXoverUDP", "off");

        putProperty(ICAProfile.edtSettingKey, "true");
        putProperty("EDTStackParameters", "off");
        putProperty(ICAProfile.edtStackParametersKey, "true");
    }};

    public static PropertySource buildProfile(String[][] iniFiles, Intent extras, MultiprocessPreferences sharedPrefs,
                                              Converter<String, Logger> loggerFactory)
            throws IOException {
        // Construct (and log) the profile
        PropertySource profile = logProfile(defaultProfile, loggerFactory.apply("Profile<Defaults>."));
        profile = logProfile(new IniFileProfile(profile, iniFiles), loggerFactory.apply("Profile<IniFiles>."));
        // Add the existing, simple ICA profile content
        if (extras.hasExtra("IntentKeyIcaFile")) {
            Object extra = extras.getSerializableExtra("IntentKeyIcaFile");
            // The ICA file extra must be a String; any other type aborts the build with a
            // RuntimeException.
            if(!(extra instanceof String))
                throw new RuntimeException("IntentKeyIcaFile: Intent extra of unexpected type, was expecting String");
            profile = logProfile(ICAProfile.fromIcaContent(profile, (String) extra),loggerFactory.apply("Profile<ICAFile>."));
        }
        // Add in any new style keys from the SharedPreferences
        applySslSdkSetting(sharedPrefs);
        // applySslSdkSetting runs before getAll so a migrated "sslsdk2060" value is already in the
        // snapshot, and it handles null preferences itself.
        if(sharedPrefs != null) {
        	Map<String, ?> allPrefs = sharedPrefs.getAll();
        	if(allPrefs != null)
        		profile = logProfile(ICAProfile.withSharedPreferences(profile, allPrefs),
        				loggerFactory.apply("Profile<SharedPreferences>."));
        }
        // Add in any flat launch arguments
        String intentKey = null;
        // Only the first present of these three extras is used; the others are ignored.
        if(extras.hasExtra("IntentKeyAppFlat"))
        	intentKey = "IntentKeyAppFlat";
        else if(extras.hasExtra("profileFlat"))
        	intentKey = "profileFlat";
        else if(extras.hasExtra("proxyFlat"))
        	intentKey = "proxyFlat";

        List<String> argList = new ArrayList<String>();
        if(intentKey != null) {
	        Object extra = extras.getSerializableExtra(intentKey);
	        if(!(extra instanceof String[]))
	            throw new RuntimeException(intentKey+": Intent extra of unexpected type, was expecting String[]");
	        String[] argsFlat = (String[]) extra;

	        argList.addAll(Arrays.asList(argsFlat));
        }
        // Add in the result of a check through the existence of the SmartCardService Service.
        argList.add("smartcardsupportdetected"+
    		"="+Boolean.valueOf(extras.getBooleanExtra("ScServiceDetected", false)).toString());
        // The smartcard flag is always appended after the flat arguments, as false when the Intent
        // lacks ScServiceDetected.
        profile = ICAProfile.withLaunchArgs(profile, argList);
        profile = logProfile(profile, loggerFactory.apply("Profile<LaunchArgs>."));

        // Hide properties whose controlling setting is switched off
        profile = ICAProfile.aliasAware(profile);

    	// Wrap with the restrictions logger
        Logger restrictionsLogger = loggerFactory.apply("Profile<Restrictions>.");
        // The alias filter gets no logProfile dump; only this restrictions logger wraps it, as the
        // outermost layer the caller receives.
        profile = LoggingPropertySource.wrapWithLogging(profile, restrictionsLogger);

        return profile;
    }

    /**
     * Takes the SSL proxy host when SSL is on, else Address, and cuts from the last ':';
     * "host:443" gives "host". With SSL on and no SSLProxyHost set, the result is "*".
     */
    public static String getGatewayHost(PropertySource profile){
    	String address;
    	if(ProfileFactory.isSslEnabled(profile))
    		address = getSslProxyHost(profile);
    	else
    		address = getAddress(profile);
    	
        int separator = address.lastIndexOf(':');
        if (separator != -1)
            address = address.substring(0, separator);
        
        return address;
    }

    public static int getGatewayPort(PropertySource profile){
    	int port = 1494;

        if(ProfileFactory.isSslEnabled(profile)){
        	String address = getSslProxyHost(profile);
            int separator = address.lastIndexOf(':');
            
            if (separator != -1)
            	port = Integer.parseInt(address.substring(separator + 1));
        	else{
        		// Use the SSLProxyPortNumber as the port if no port is specified in SSLProxyHost.
        		port = PropertyReader.getInt(profile, "SSLProxyPortNumber", 10,
        				PropertyReader.getInt(profile, buildKey("user", "WFClient", "SSLProxyPortNumber"), 10, 443));
        	}
        }else if(!ProfileFactory.getCgpAddress(profile).isEmpty()){
        	String address = ProfileFactory.getCgpAddress(profile);
            int separator = address.lastIndexOf(':');
            if (separator != -1)
            	port = Integer.parseInt(address.substring(separator+1));
            else
            	port = 2598;
        }
        else if(!ProfileFactory.getAddress(profile).isEmpty()){
        	String address = ProfileFactory.getAddress(profile);
			int separator = address.lastIndexOf(':');
			if (separator != -1)
				port = Integer.parseInt(address.substring(separator+1));
        }
        return port;
    }
    
	private static String getCgpAddress(PropertySource store) {
		return PropertySource.PropertyReader.getString(store, "CGPAddress"
				, PropertySource.PropertyReader.getString(store, buildKey("user", "WFClient", "CGPAddress"),""));
	}
	
	public static String getSslProxyHost(PropertySource store) {
        return PropertySource.PropertyReader.getString(store, "SSLProxyHost"
                , PropertySource.PropertyReader.getString(store, buildKey("user", "WFClient", "SSLProxyHost"),"*"));
	}
	
	private static String getAddress(PropertySource store) {
		return PropertySource.PropertyReader.getString(store, "Address"
				, PropertySource.PropertyReader.getString(store, buildKey("user", "WFClient", "Address"),""));
	}
	
	/**
	 * Returns null for a null store instead of throwing.
	 */
	public static String getSessionSharingKey(PropertySource store) {
		if(store == null)
			return null;
		else
			return store.getProperty("SessionSharingKey");
	}

	/**
	 * Moves a legacy "sslsdk" preference to "sslsdk2060".
	 */
	static int applySslSdkSetting(MultiprocessPreferences sharedPrefs) {
		// Returns 1 and writes nothing when there is no "sslsdk" preference. Otherwise the legacy
		// value maps 2 to 1, 4 to 2, 8 to 4, 16 to 16 and anything else to 1, so "sslsdk" 8
		// becomes "sslsdk2060" 4.
		int ddi = 1;
		if(sharedPrefs != null && sharedPrefs.contains("sslsdk")) {
			int sdk = sharedPrefs.getInt("sslsdk", 1);
	        switch (sdk)
	        {
	            case 2:
	            	ddi = 1;
	                break;
	            case 4:
	            	ddi = 2;
	                break;
	            case 8:
	            	ddi = 4;
	                break;
	            case 16:
	            	ddi = 16;
	                break;
	            default:
	            	ddi = 1;
	                break;
	        }
	        // The legacy key is cleared so a later call finds nothing to migrate.
	        sharedPrefs.putNull("sslsdk");
	        sharedPrefs.putInt("sslsdk2060", ddi);
	    }
		return ddi;
	}

	public static boolean isSslEnabled(PropertySource store) {
		return PropertySource.PropertyReader.getBoolean(store, "SSLEnable"
                , PropertySource.PropertyReader.getBoolean(store, buildKey("user", "WFClient", "SSLEnable"), false));
	}


  /**
   * Unlike the other flags here, TWIMode has no WFClient-section fallback.
   */
  public static boolean isTwiMode(PropertySource profile) {
    return PropertyReader.getBoolean(profile, "TWIMode", false);
  }

  /**
   * A null logger returns the profile unwrapped; otherwise the profile's whole toString is logged
   * once and it is wrapped with LoggingPropertySource.
   */
  private static PropertySource logProfile(PropertySource profile, Logger log) {
        if(log == null) return profile;
        log.log("toString(\n"+profile+")");
        return LoggingPropertySource.wrapWithLogging(profile, log);
	}
}
