/*
 * Reads typed values from a SharedPreferences instance and returns null, not a default, when the
 * key is absent. Each getter checks contains first, so the fallback given to the platform getter
 * (false, 0, "" or an empty set) is never returned for a missing key. A stored value of another
 * type raises ClassCastException, which is logged and also gives null. Null therefore means either
 * "not set" or "stored as another type".
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import android.content.SharedPreferences;

import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceReader;

import java.util.Collections;
import java.util.Set;

/**
 * Reads preference values from {@link SharedPreferences}.
 *
 * @see PreferenceReader
 * @see android.preference.PreferenceManager
 * @see SharedPreferences
 */
public class SharedPreferenceReader implements PreferenceReader {
  private static final String TAG = "SharedPreferenceReader";
  private final SharedPreferences sharedPreferences;

  public SharedPreferenceReader(SharedPreferences sharedPreferences) {
    this.sharedPreferences = sharedPreferences;
  }

  @Override
  public Boolean getBoolean(String key) {
    Boolean result = null;
    try {
      if (sharedPreferences.contains(key)) {
        result = sharedPreferences.getBoolean(key, false);
      }
    } catch (ClassCastException e) {
      AppLog.errorWithThrowable(TAG, "getBoolean: Expecting boolean but was other.", e);
    }
    return result;
  }

  @Override
  public Float getFloat(String key) {
    Float result = null;
    try {
      if (sharedPreferences.contains(key)) {
        result = sharedPreferences.getFloat(key, 0f);
      }
    } catch (ClassCastException e) {
      AppLog.errorWithThrowable(TAG, "getFloat: Expecting float but was other.", e);
    }
    return result;
  }

  @Override
  public Integer getInt(String key) {
    Integer result = null;
    try {
      if (sharedPreferences.contains(key)) {
        result = sharedPreferences.getInt(key, 0);
      }
    } catch (ClassCastException e) {
      AppLog.errorWithThrowable(TAG, "getInt: Expecting int but was other.", e);
    }
    return result;
  }

  @Override
  public Long getLong(String key) {
    Long result = null;
    try {
      if (sharedPreferences.contains(key)) {
        // A value stored as an int is not widened, so getLong throws ClassCastException for it and
        // this method returns null.
        result = sharedPreferences.getLong(key, 0);
      }
    } catch (ClassCastException e) {
      AppLog.errorWithThrowable(TAG, "getLong: Expecting long but was other.", e);
    }
    return result;
  }

  @Override
  public String getString(String key) {
    String result = null;
    try {
      if (sharedPreferences.contains(key)) {
        result = sharedPreferences.getString(key, "");
      }
    } catch (ClassCastException e) {
      AppLog.errorWithThrowable(TAG, "getString: Expecting string but was other.", e);
    }
    return result;
  }

  @Override
  public Set<String> getStringSet(String key) {
    Set<String> result = null;
    try {
      if (sharedPreferences.contains(key)) {
        result = sharedPreferences.getStringSet(key, Collections.emptySet());
      }
    } catch (ClassCastException e) {
      AppLog.errorWithThrowable(TAG, "getStringSet: Expecting string set but was other.", e);
    }
    return result;
  }
}
