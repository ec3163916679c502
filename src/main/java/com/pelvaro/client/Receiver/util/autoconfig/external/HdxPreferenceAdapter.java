/*
 * Renames a preference key from the configuration payload to the key stored in the second, private
 * preferences file, and for some keys re-encodes the value. translate switches on the incoming
 * key. Plain renames keep the value as given, display labels become int codes (type 4), a set of
 * key names is OR-ed into a long bitmask (type 2), and any unlisted key keeps its own name. Every
 * path ends in translateKey, which pairs the target key with the typed value in a KeyValue.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.ui.fragments.preferences.KeyboardDisplayPreferences;
import com.pelvaro.client.Receiver.util.ReceiverSettingsHelper;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceAdapter;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData.TypedValue;

import java.util.Map;

public class HdxPreferenceAdapter implements PreferenceAdapter {
  // Keys written to HDX prefs
  private static final String HDX_KEEP_DISPLAY_ON = "keepDisplayOn";
  private static final String HDX_ENABLE_EXTENDED_KEYBOARD = "enableExtendedKeyboard";

  static final String HDX_AUDIO = "audio";
  static final String HDX_KEYBOARD_MAP = "keyboardmap";
  static final String HDX_SD_CARD_ACCESS_LEVEL = "sdCardAccessLevel";
  static final String HDX_SCREEN_LAYOUT = "screenLayout";
  static final String HDX_SESSION_RESOLUTION = "sessionResolution";
  static final String HDX_SCREEN_ORIENTATION = "screenOrientation";
  static final String HDX_SSL_PROTOCOL = "sslsdk";
  private static final String HDX_EDT_STACK_PARAMETERS = "edtStackParameter";
  private static final String HDX_USER_EDT_SETTING = "useredtSetting";
  private static final String HDX_STRICT_CERT_VALIDATION = "strictCertificateValidation";

  // Enum values
  static final int HDX_SSL_VALUE_DEFAULT = 1;
  static final int HDX_SSL_VALUE_V_1_1 = 2;
  static final int HDX_SSL_VALUE_V_1_2 = 4;
  static final int HDX_SSL_VALUE_NETSCALER = 16;
  private static final String TAG = "HdxPreferenceAdapter";
  private final Logger logger;

  HdxPreferenceAdapter(Logger logger) {
    this.logger = logger;
  }

  private KeyValue<?> translateAudioRecording(TypedValue<?> preferenceValue) {
    // Only the exact strings "Audio off" or "false" give 0; any other text, including "true" or an
    // unknown label, gives 2, stored as an int under "audio".
    int value = "Audio off".equals(preferenceValue.asString()) || "false".equals(preferenceValue.asString()) ?
        0x00000000 : 0x00000002;
    return translateKey(new TypedValue<>(4, value), HDX_AUDIO);
  }

  private KeyValue<?> translateDisplayOrientation(TypedValue<?> preferenceValue) {
    int value;
    // Labels must match exactly, case included; an unknown label goes to default and gives 0, the
    // same as "Automatic".
    switch (preferenceValue.asString()) {
      case "Portrait mode":
        value = 0x00000001;
        break;

      case "Landscape mode":
        value = 0x00000002;
        break;

      case "Automatic":
      default:
        value = 0x00000000;
        break;
    }
    return translateKey(new TypedValue<>(4, value), HDX_SCREEN_ORIENTATION);
  }

  private KeyValue<?> translateKeyMap(TypedValue<?> preferenceValue) {
    // Each selected name is looked up in the extended key map and its long value is OR-ed in; for
    // example, names mapped to 1 and 4 give mask 5. Unknown names are logged and skipped, and an
    // empty set gives 0.
    Map<String, Long> map = KeyboardDisplayPreferences.getExtendedKeyMap();
    long mask = 0x00000000;
    for (String key : preferenceValue.asStringSet()) {
      Long value = map.get(key);
      if (value != null) {
        mask |= value;
      } else {
        logger.w(TAG, "translate: Key definition not found in map: " + key);
      }
    }
    return translateKey(new TypedValue<>(2, mask), HDX_KEYBOARD_MAP);
  }

  private KeyValue<?> translateScreenLayout(TypedValue<?> preferenceValue) {
    int value;
    switch (preferenceValue.asString()) {
      case "Device screen at right":
        value = 0x00000001;
        break;

      case "Device screen at left":
        value = 0x00000002;
        break;

      case "Automatic":
      default:
        value = 0x00000000;
        break;
    }
    return translateKey(new TypedValue<>(4, value), HDX_SCREEN_LAYOUT);
  }

  private KeyValue<?> translateSdCardAccess(TypedValue<?> preferenceValue) {
    int value;
    switch (preferenceValue.asString()) {
      case "Full access":
        value = 0x00000001;
        break;

      case "Read access":
        value = 0x00000002;
        break;

      case "Ask every time":
        value = 0x00000003;
        break;

      case "No access":
      default:
        value = 0x00000000;
        break;
    }
    // Mark SD card access as set by the config service
    ReceiverSettingsHelper.setConfigServiceSdCardAccess(CitrixApplication.getApplication().getContext(), true);

    return translateKey(new TypedValue<>(4, value), HDX_SD_CARD_ACCESS_LEVEL);
  }

  private KeyValue<?> translateSessionResolution(final TypedValue<?> preferenceValue) {
    int value;
    // Only four codes come out of this switch: 0, 1, 6 and 7; "Match server" and any unknown label
    // give 0.
    switch (preferenceValue.asString()) {
      case "Fit screen":
        value = 0x00000001;
        break;


      case "Optimize for high resolution":
        value = 0x00000006;
        break;

      case "Optimize for metro apps":
        value = 0x00000007;
        break;

      case "Match server":
      default:
        value = 0x00000000;
        break;
    }
    return translateKey(new TypedValue<>(4, value), HDX_SESSION_RESOLUTION);
  }

  private KeyValue<?> translateSslProtocol(TypedValue<?> preferenceValue) {
    int value;
    // An unknown label falls through to the 1.1 code (2), not to HDX_SSL_VALUE_DEFAULT; only the
    // exact "Default" label gives 1.
    switch (preferenceValue.asString()) {
      case "NetScaler Compatibility Mode":
        value = HDX_SSL_VALUE_NETSCALER;
        break;

      case "TLS v1.2":
        value = HDX_SSL_VALUE_V_1_2;
        break;

      case "Default":
        value = HDX_SSL_VALUE_DEFAULT;
        break;

      case "TLS v1.1":
      default:
        value = HDX_SSL_VALUE_V_1_1;
        break;
    }
    return translateKey(new TypedValue<>(4, value), HDX_SSL_PROTOCOL);
  }

  @Override
  public KeyValue<?> translate(String formalDgKey, TypedValue<?> preferenceValue) {
    // Example: ("keepscreenOnKey", true) becomes ("keepDisplayOn", true) with the value untouched,
    // while ("displayOrientationKey", "Landscape mode") becomes ("screenOrientation", int 2).
    switch (formalDgKey) {
      case "showExtendedKeyboard":
        return translateKey(preferenceValue, HDX_ENABLE_EXTENDED_KEYBOARD);

      case "allowSdCardAccessKey":
        return translateSdCardAccess(preferenceValue);

      case "key_map":
        return translateKeyMap(preferenceValue);

      case "screenLayoutKey":
        return translateScreenLayout(preferenceValue);

      case "edtStackParameters":
        return translateKey(preferenceValue, HDX_EDT_STACK_PARAMETERS);

      case "keepscreenOnKey":
        return translateKey(preferenceValue, HDX_KEEP_DISPLAY_ON);

      case "strictcertificatevalidation":
        return translateKey(preferenceValue, HDX_STRICT_CERT_VALIDATION);

      case "sslsdkAccessKey":
        return translateSslProtocol(preferenceValue);

      case "edtSetting":
        return translateKey(preferenceValue, HDX_USER_EDT_SETTING);

      case "sessionResolutionKey":
        return translateSessionResolution(preferenceValue);

      case "displayOrientationKey":
        return translateDisplayOrientation(preferenceValue);

      case "audioRecordingSettingsKey":
        return translateAudioRecording(preferenceValue);

      default:
        // Same in both contexts
        return translateKey(preferenceValue, formalDgKey);
    }
  }

  /**
   * Every branch of translate ends here; the key is replaced and the value object is handed to
   * KeyValue as given.
   */
  KeyValue<?> translateKey(TypedValue<?> preferenceValue, String formalDgKey) {
    return new KeyValue<>(formalDgKey, preferenceValue);
  }
}
