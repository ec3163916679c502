/*
 * Stores the two decoder behaviours as strings in shared preferences and reads them back as a
 * three-valued enum. A missing key reads as NOT_SET, and writes only ever store true or false, so
 * NOT_SET is never written back.
 */
package com.pelvaro.graphics;

import android.content.SharedPreferences;

import com.pelvaro.hdx.client.gui.ReceiverViewActivity;

public class MediaCodecPrefs {
	private static final String PREFKEY_MEDIACODECBUFFERS = "mediacodecbuffers";
	private static final String PREFKEY_MEDIACODECSTRETCHESONROUNDUP = "mediacodecstretchesonroundup";
	private static final String PREFVAL_TRISTATE_NOTSET = "notset";
	private static final String PREFVAL_TRISTATE_TRUE = "true";
	private static final String PREFVAL_TRISTATE_FALSE = "false";

	private final ReceiverViewActivity.PreferencesProvider m_sharedPreferencesFactory;

	public enum TriStatePref { NOT_SET, TRUE, FALSE };

	public MediaCodecPrefs(final ReceiverViewActivity.PreferencesProvider sharedPreferencesFactory)
	{
		m_sharedPreferencesFactory = sharedPreferencesFactory;
	}

	/**
	 * Compares case-insensitively, and any other stored string throws a RuntimeException. The
	 * preferences are fetched from the provider on every call.
	 */
	private TriStatePref GetTriStatePref(String strPreferencesKey)
	{
		final String strPrefVal = m_sharedPreferencesFactory.getPreferences().getString(strPreferencesKey, PREFVAL_TRISTATE_NOTSET);

		if (strPrefVal.equalsIgnoreCase(PREFVAL_TRISTATE_NOTSET))
			return TriStatePref.NOT_SET;

		if (strPrefVal.equalsIgnoreCase(PREFVAL_TRISTATE_TRUE))
			return TriStatePref.TRUE;

		if (strPrefVal.equalsIgnoreCase(PREFVAL_TRISTATE_FALSE))
			return TriStatePref.FALSE;

		throw new RuntimeException();
	}

	/**
	 * commit writes synchronously, and its success flag is not checked.
	 */
	private void SetTriStatePref(String strPreferencesKey, boolean bValue)
	{
		final SharedPreferences.Editor editor = m_sharedPreferencesFactory.getPreferences().edit();
		final String strPrefVal = bValue ? PREFVAL_TRISTATE_TRUE : PREFVAL_TRISTATE_FALSE;
		editor.putString(strPreferencesKey, strPrefVal);
		editor.commit();
	}

	public TriStatePref GetMediaCodecBuffersPref()
	{
		return GetTriStatePref(PREFKEY_MEDIACODECBUFFERS);
	}
	public TriStatePref GetMediaCodecStretchesOnRoundUpPref()
	{
		return GetTriStatePref(PREFKEY_MEDIACODECSTRETCHESONROUNDUP);
	}
	public void SetMediaCodecBuffersPref(boolean v)
	{
		SetTriStatePref(PREFKEY_MEDIACODECBUFFERS, v);
	}
	public void SetMediaCodecStretchesOnRoundUpPref(boolean v)
	{
		SetTriStatePref(PREFKEY_MEDIACODECSTRETCHESONROUNDUP, v);
	}
}
