/*
 * Extracts the keyboard-preferences screen's store id from a navigation Bundle. A missing key
 * falls back to a fixed default id, while a key that is present but null is refused. The getter,
 * equals, hashCode and toString all read that one map entry.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class KeyboardPreferenceFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  private KeyboardPreferenceFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static KeyboardPreferenceFragmentArgs fromBundle(@NonNull Bundle bundle) {
    KeyboardPreferenceFragmentArgs __result = new KeyboardPreferenceFragmentArgs();
    // The class loader is set before the first read, so any unparceling done by the Bundle uses
    // this app's classes.
    bundle.setClassLoader(KeyboardPreferenceFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("storeId")) {
      String storeId;
      storeId = bundle.getString("storeId");
      // Null is only rejected when the key is present. A missing key takes the else branch
      // instead.
      if (storeId == null) {
        throw new IllegalArgumentException("Argument \"storeId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("storeId", storeId);
    } else {
      // The fixed default id used when the caller supplies no store id.
      __result.arguments.put("storeId", "d7f8e217-c12d-40c1-aad1-c902d6bf7a4c");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getStoreId() {
    // Never null after fromBundle, since both branches store a non-null String.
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
    KeyboardPreferenceFragmentArgs that = (KeyboardPreferenceFragmentArgs) object;
    if (arguments.containsKey("storeId") != that.arguments.containsKey("storeId")) {
      return false;
    }
    if (getStoreId() != null ? !getStoreId().equals(that.getStoreId()) : that.getStoreId() != null) {
      return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public int hashCode() {
    int result = 1;
    // For store-id hash h, the result is 31 + h.
    result = 31 * result + (getStoreId() != null ? getStoreId().hashCode() : 0);
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    return "KeyboardPreferenceFragmentArgs{"
        + "storeId=" + getStoreId()
        + "}";
  }
}
