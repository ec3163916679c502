/*
 * Supplies fallback preference values taken from the defaultValue attributes in the app's
 * preferences XML resource, through the same PreferenceReader getters used for stored values. The
 * first getter call runs the stored initialization, which makes PreferenceParser walk the resource
 * and fill defaultsMap, with decodeStringReference turning "@<id>" values into resource strings.
 * Later calls reuse the map. Each getter returns the stored value only when its type code matches
 * the getter's type, so to a caller a missing key and a type mismatch both look like null.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import android.content.Context;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceReader;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;

import java.util.Map;
import java.util.Set;

/**
 * Obtain default values from values defined in preferences.xml flavor file.
 */
class AlternativeDefaultsReader implements PreferenceReader {
  private static final String TAG = "AlternativeDefaultsRead";
  private final Context applicationContext;
  /**
   * Deferred parse kept as a runnable so the constructor does no resource reading; the lambda
   * captures the parser argument instead of keeping it in a field.
   */
  private final Runnable initialization;
  private Logger logger;
  private boolean initialized;
  /**
   * Null until initialize() has run; every getter checks initialized before reading it.
   */
  private Map<String, PreferenceMetaData.TypedValue> defaultsMap;

  AlternativeDefaultsReader(
      final Context applicationContext, PreferenceParser preferenceParser, Logger logger) {
    this.applicationContext = applicationContext;
    this.logger = logger;
    this.initialization =
        () -> {
          defaultsMap =
              preferenceParser.parse(applicationContext, R.xml.preferences, this::decodeStringReference);
          initialized = true;
        };
  }

  /**
   * Android parses XML values from defaults in xml file as plain text while prepends @ symbol for
   * string resource reference. Let's decode back.
   *
   * @param value xml value that may or may not be a string reference
   * @return Identical string value if value is non-resource reference or resource value
   */
  private String decodeStringReference(String value) {
    String result = value;
    // Only values starting with "@" count as references; for example "@2131820544" is parsed to
    // that id and replaced by the string resource, while "Automatic" is returned as is.
    if (value.startsWith("@")) {
      try {
        int id = Integer.parseInt(value.substring(1));
        result = applicationContext.getString(id);
      } catch (NumberFormatException e) {
        logger.w(TAG, "decodeStringReference: Failed to get resource:", e);
      }
    }
    return result;
  }

  private void initialize() {
    logger.d(TAG, "initialize() called");
    initialization.run();
  }

  @Override
  public Boolean getBoolean(String key) {
    // Lazy parse on first use; initialized becomes true only after defaultsMap is assigned, so if
    // the parse throws, the next call tries again.
    if (!initialized) {
      initialize();
    }
    PreferenceMetaData.TypedValue alternativeDefault = defaultsMap.get(key);
    Boolean result = null;
    // Type code 3 is cast to Boolean here; PreferenceParser emits it for CheckBoxPreference
    // defaults.
    if (alternativeDefault != null
        && alternativeDefault.type == 3) {
      result = (Boolean) alternativeDefault.value;
    }
    return result;
  }

  @Override
  public Float getFloat(String key) {
    if (!initialized) {
      initialize();
    }
    PreferenceMetaData.TypedValue alternativeDefault = defaultsMap.get(key);
    Float result = null;
    if (alternativeDefault != null
        && alternativeDefault.type == 6) {
      result = (Float) alternativeDefault.value;
    }
    return result;
  }

  @Override
  public Integer getInt(String key) {
    if (!initialized) {
      initialize();
    }
    PreferenceMetaData.TypedValue alternativeDefault = defaultsMap.get(key);
    Integer result = null;
    if (alternativeDefault != null
        && alternativeDefault.type == 4) {
      result = (Integer) alternativeDefault.value;
    }
    return result;
  }

  @Override
  public Long getLong(String key) {
    if (!initialized) {
      initialize();
    }
    PreferenceMetaData.TypedValue alternativeDefault = defaultsMap.get(key);
    Long result = null;
    if (alternativeDefault != null
        && alternativeDefault.type == 2) {
      result = (Long) alternativeDefault.value;
    }
    return result;
  }

  @Override
  public String getString(String key) {
    if (!initialized) {
      initialize();
    }
    PreferenceMetaData.TypedValue alternativeDefault = defaultsMap.get(key);
    String result = null;
    if (alternativeDefault != null
        && alternativeDefault.type == 1) {
      result = (String) alternativeDefault.value;
    }
    return result;
  }

  @Override
  public Set<String> getStringSet(String key) {
    if (!initialized) {
      initialize();
    }
    PreferenceMetaData.TypedValue alternativeDefault = defaultsMap.get(key);
    Set<String> result = null;
    if (alternativeDefault != null
        && alternativeDefault.type == 5) {
      result = (Set<String>) alternativeDefault.value;
    }
    return result;
  }
}
