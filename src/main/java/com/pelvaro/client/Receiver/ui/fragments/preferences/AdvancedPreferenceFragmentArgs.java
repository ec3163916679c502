/*
 * Reads the advanced-preferences screen's arguments out of a navigation Bundle into a private map
 * and exposes them through typed getters. Because the constructor is private, fromBundle is the
 * only way to get an instance, and it always writes all three keys. That lets the getters read the
 * map without checking for missing entries. Equality, hashing and the string form are all built
 * from those same getters, so two instances match exactly when their store id and both launch
 * flags match.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class AdvancedPreferenceFragmentArgs implements NavArgs {
  /**
   * Keyed by argument name: after fromBundle it holds a String under "storeId" and boxed Booleans
   * under the two launch-flag keys.
   */
  private final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  private AdvancedPreferenceFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static AdvancedPreferenceFragmentArgs fromBundle(@NonNull Bundle bundle) {
    AdvancedPreferenceFragmentArgs __result = new AdvancedPreferenceFragmentArgs();
    // Points the Bundle at this app's class loader before any value is read, so stored values
    // unparcel against the app's own classes.
    bundle.setClassLoader(AdvancedPreferenceFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("storeId")) {
      String storeId;
      storeId = bundle.getString("storeId");
      // A key that is present but maps to null is rejected with an exception, not replaced. Only a
      // missing key falls back to the default id.
      if (storeId == null) {
        throw new IllegalArgumentException("Argument \"storeId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("storeId", storeId);
    } else {
      // No storeId was supplied, so a fixed default id is stored instead; this keeps getStoreId
      // non-null.
      __result.arguments.put("storeId", "d7f8e217-c12d-40c1-aad1-c902d6bf7a4c");
    }
    if (bundle.containsKey("isLaunchedFromStoreListActivity")) {
      boolean isLaunchedFromStoreListActivity;
      isLaunchedFromStoreListActivity = bundle.getBoolean("isLaunchedFromStoreListActivity");
      // The primitive is autoboxed to Boolean on the way into the raw map.
      __result.arguments.put("isLaunchedFromStoreListActivity", isLaunchedFromStoreListActivity);
    } else {
      __result.arguments.put("isLaunchedFromStoreListActivity", false);
    }
    if (bundle.containsKey("isLaunchedFromAddStoreActivity")) {
      boolean isLaunchedFromAddStoreActivity;
      isLaunchedFromAddStoreActivity = bundle.getBoolean("isLaunchedFromAddStoreActivity");
      __result.arguments.put("isLaunchedFromAddStoreActivity", isLaunchedFromAddStoreActivity);
    } else {
      __result.arguments.put("isLaunchedFromAddStoreActivity", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public boolean getIsLaunchedFromAddStoreActivity() {
    // Unboxing cast. It relies on fromBundle having stored the key, because a null entry here
    // would throw NullPointerException.
    return (boolean) arguments.get("isLaunchedFromAddStoreActivity");
  }

  @SuppressWarnings("unchecked")
  public boolean getIsLaunchedFromStoreListActivity() {
    return (boolean) arguments.get("isLaunchedFromStoreListActivity");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getStoreId() {
    return (String) arguments.get("storeId");
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    AdvancedPreferenceFragmentArgs that = (AdvancedPreferenceFragmentArgs) object;
    // Key presence is compared before values. Instances built by fromBundle always carry every
    // key, so the value comparisons are what actually decide.
    if (arguments.containsKey("storeId") != that.arguments.containsKey("storeId")) {
      return false;
    }
    if (getStoreId() != null ? !getStoreId().equals(that.getStoreId()) : that.getStoreId() != null) {
      return false;
    }
    if (arguments.containsKey("isLaunchedFromStoreListActivity") != that.arguments.containsKey("isLaunchedFromStoreListActivity")) {
      return false;
    }
    if (getIsLaunchedFromStoreListActivity() != that.getIsLaunchedFromStoreListActivity()) {
      return false;
    }
    if (arguments.containsKey("isLaunchedFromAddStoreActivity") != that.arguments.containsKey("isLaunchedFromAddStoreActivity")) {
      return false;
    }
    if (getIsLaunchedFromAddStoreActivity() != that.getIsLaunchedFromAddStoreActivity()) {
      return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public int hashCode() {
    int result = 1;
    // The fields are folded with multiplier 31 in a fixed order. For example, with store-id hash h
    // and both flags false, the result goes 1, then 31+h, then 31*(31+h), then 31*(31*(31+h)).
    result = 31 * result + (getStoreId() != null ? getStoreId().hashCode() : 0);
    result = 31 * result + (getIsLaunchedFromStoreListActivity() ? 1 : 0);
    result = 31 * result + (getIsLaunchedFromAddStoreActivity() ? 1 : 0);
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    return "AdvancedPreferenceFragmentArgs{"
        + "storeId=" + getStoreId()
        + ", isLaunchedFromStoreListActivity=" + getIsLaunchedFromStoreListActivity()
        + ", isLaunchedFromAddStoreActivity=" + getIsLaunchedFromAddStoreActivity()
        + "}";
  }
}
