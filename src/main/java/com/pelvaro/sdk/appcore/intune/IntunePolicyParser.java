/*
 * Builds a Policies object from a list of app configuration dictionaries, keeping only the keys
 * named in a filter. Two passes, one for dictionaries with the "__IsDefault" key and one for the
 * rest, write into a single map. Keys and non-null values are trimmed before they are stored.
 */
package com.pelvaro.sdk.appcore.intune;

import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntunePolicyParser {
  private static final Logger LOG = Logger.getLogger("IntuneHelper");
  private static boolean gatewayAddressEnabled = false;
  private static Class<?> firstCachedClass = null;
  private static Object cachedObject = null;
  private static Class<?> secondCachedClass = null;
  private static Class<?> thirdCachedClass = null;
  private static Class<?> fourthCachedClass = null;
  private static Class<?> fifthCachedClass = null;
  private static Class<?> sixthCachedClass = null;
  private static Class<?> seventhCachedClass = null;
  private static Class<?> eighthCachedClass = null;
  private static Class<?> ninthCachedClass = null;
  private static Class<?> tenthCachedClass = null;
  private static Class<?> eleventhCachedClass = null;

  /**
   * Throws when the list is null or when no dictionary contributes a filtered key, so a returned
   * object holds at least one policy. Example: a default dictionary with MaxLogFiles=5 and a plain
   * one with MaxLogFiles=10 yield MaxLogFiles=10.
   */
  public static Policies parsePolicies(Set<String> filter, List<Map<String, String>> allAppConfigDataDicts) throws MamSdkException {
    if (allAppConfigDataDicts == null) {
      throw new MamSdkException("Intune AppConfigData is null.");
    }

    Map<String, String> mdmMap = new HashMap<>();

    // Dictionaries marked "__IsDefault" go first so the others override their values.
    collectPolicies(filter, allAppConfigDataDicts, true, mdmMap);

    collectPolicies(filter, allAppConfigDataDicts, false, mdmMap);

    if (mdmMap.isEmpty()) {
      throw new MamSdkException("Intune AppConfigData does not have any XMS policies.");
    }

    return new Policies(mdmMap);
  }
  private static void collectPolicies(final Set<String> filter,
                                      final List<Map<String, String>> allAppConfigDataDicts,
                                      final boolean isDefault,
                                      final Map<String, String> presult) {
    for (final Map<String, String> appConfigDataDict : allAppConfigDataDicts) {
      // Only the presence of the marker key counts, not its value, so "__IsDefault" mapped to
      // "false" still counts as default.
      if (isDefault != appConfigDataDict.containsKey("__IsDefault")) {
        continue;
      }
      copyMatchingEntries(filter, appConfigDataDict, presult);
    }
  }

  private static void copyMatchingEntries(final Set<String> filter,
                                          final Map<String, String> appConfigDataDict,
                                          final Map<String, String> presult) {
    Set<Map.Entry<String, String>> dictItems = appConfigDataDict.entrySet();
    if (dictItems == null) {
      return;
    }
    for (Map.Entry<String, String> entry : dictItems) {
      // The trimmed key is matched against the filter, so " MaxLogFiles " counts as MaxLogFiles.
      // Within one pass, a later dictionary overwrites an earlier one, and a stored value may be
      // null.
      String key = entry.getKey().trim();
      if (filter.contains(key)) {
        String value = entry.getValue();
        if (value != null) {
          value = value.trim();
        }
        presult.put(key, value);
      }
    }
  }
}
