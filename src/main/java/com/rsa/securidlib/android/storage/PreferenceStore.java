/*
 * Persists device identifier data in the private shared-preferences file "DataKeySetting". It
 * holds one cached string and one blob flag for each of the IMEI, MAC and AltIMEI types, plus a
 * single device id value. All access goes through one process-wide instance, whose Context is the
 * one passed on the first getInstance call. Each getter opens the file and returns an empty string
 * when the key is absent. Each setter writes through an editor and commits it synchronously, so a
 * later read of the same file sees the value.
 */
package com.rsa.securidlib.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	private Context context;
	private static PreferenceStore instance = null;
	private static final String PREF_KEY_TS_IMEI = "AppSetting_CachedIMEI";
    private static final String PREF_KEY_TS_MAC = "AppSetting_CachedMAC";
    private static final String PREF_KEY_TS_ALTIMEI = "AppSetting_CachedAltIMEI";
    private static final String PREF_KEY_IMEI_BLOB = "AppSetting_IMEI_Blob";
    private static final String PREF_KEY_MAC_BLOB = "AppSetting_MAC_Blob";
    private static final String PREF_KEY_ALTIMEI_BLOB = "AppSetting_AltIMEI_Blob";
    private static final String PREF_KEY_DEVID_VALUE = "AppSetting_DevIDValue";
	
	private PreferenceStore(Context context){
		this.context = context;
	}
	/**
	 * Later calls ignore their context argument and return the instance created on the first call.
	 */
	public static PreferenceStore getInstance(Context context){
		if (instance == null) {
			instance = new PreferenceStore(context);
        }
        return instance;
	}
	
	public String getDeviceId(){
		SharedPreferences settings = context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
		return settings.getString(PREF_KEY_DEVID_VALUE, "");
	}
	
    /**
     * Maps the type to its key. A null type, or any type other than IMEI, MAC and AltIMEI, yields
     * an empty string.
     */
    public String getCachedValue(DeviceIdType idType) {
		SharedPreferences settings = context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
		String result = "";
		if(idType == null) return result;
		if(idType == DeviceIdType.IMEI) {
			result = settings.getString(PREF_KEY_TS_IMEI, "");
		}
		else if (idType == DeviceIdType.MAC) {
			result = settings.getString(PREF_KEY_TS_MAC, "");
		}
		else if (idType == DeviceIdType.AltIMEI) {
			result = settings.getString(PREF_KEY_TS_ALTIMEI, "");			
		}
		return result;
	}
    
	/**
	 * A null value is stored as an empty string, so it reads back the same as a key that was never
	 * set. A null type writes nothing, and a type with no key commits an empty edit.
	 */
	public void setCachedValue(DeviceIdType idType, String value) {
		if (value == null) value = "";
		if (idType == null) return;
		SharedPreferences settings = context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		
		if(idType == DeviceIdType.IMEI) {
			edit.putString(PREF_KEY_TS_IMEI, value);
		}
		else if (idType == DeviceIdType.MAC) {
			edit.putString(PREF_KEY_TS_MAC, value);
		}
		else if (idType == DeviceIdType.AltIMEI) {
			edit.putString(PREF_KEY_TS_ALTIMEI, value);
		}
		edit.commit();

	}
	
	/**
	 * Records one boolean per identifier type under its own key, separate from the cached string.
	 * A null type stores nothing.
	 */
	public void setBlobFlag(DeviceIdType idType, boolean blob) {
		if(idType == null) return;
		SharedPreferences settings = context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		if(idType == DeviceIdType.IMEI) {
			edit.putBoolean(PREF_KEY_IMEI_BLOB, blob);
		}
		else if (idType == DeviceIdType.MAC) {
			edit.putBoolean(PREF_KEY_MAC_BLOB, blob);
		}
		else if (idType == DeviceIdType.AltIMEI) {
			edit.putBoolean(PREF_KEY_ALTIMEI_BLOB, blob);
		}
		edit.commit();

	}
	
	/**
	 * Null is stored as an empty string, which matches the default that getDeviceId returns.
	 */
	public void setDeviceId(String deviceId){
		if (deviceId == null) deviceId = "";		
		SharedPreferences settings = context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();		
		edit.putString(PREF_KEY_DEVID_VALUE, deviceId);
		edit.commit();
		
	}
}
