/*
 * Turns the main preferences screen's Bundle into a store id and a launch-origin flag held in a
 * private map, with a fixed default id and false as the fallbacks. Its id key is spelled
 * "storeID", unlike the "storeId" key read by the sibling screens' argument classes. A Bundle
 * filled under the other spelling therefore leaves this class on its default id. fromBundle always
 * fills both keys before the typed getters, equals, hashCode and toString read them.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class PreferencesFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  private PreferencesFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static PreferencesFragmentArgs fromBundle(@NonNull Bundle bundle) {
    PreferencesFragmentArgs __result = new PreferencesFragmentArgs();
    bundle.setClassLoader(PreferencesFragmentArgs.class.getClassLoader());
    // The key lookup is case-sensitive, so only "storeID" matches here.
    if (bundle.containsKey("storeID")) {
      String storeID;
      storeID = bundle.getString("storeID");
      if (storeID == null) {
        // A present but null id is rejected and never silently swapped for the default.
        throw new IllegalArgumentException("Argument \"storeID\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("storeID", storeID);
    } else {
      // No id was supplied, so the fixed default id is stored.
      __result.arguments.put("storeID", "d7f8e217-c12d-40c1-aad1-c902d6bf7a4c");
    }
    if (bundle.containsKey("launchedFromReceiverActivity")) {
      boolean launchedFromReceiverActivity;
      launchedFromReceiverActivity = bundle.getBoolean("launchedFromReceiverActivity");
      __result.arguments.put("launchedFromReceiverActivity", launchedFromReceiverActivity);
    } else {
      // The flag is false unless the Bundle sets it.
      __result.arguments.put("launchedFromReceiverActivity", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public boolean getLaunchedFromReceiverActivity() {
    // This cast unboxes the stored Boolean and would throw NullPointerException if the entry were
    // missing. fromBundle prevents that by always writing the key.
    return (boolean) arguments.get("launchedFromReceiverActivity");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getStoreID() {
    return (String) arguments.get("storeID");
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
    PreferencesFragmentArgs that = (PreferencesFragmentArgs) object;
    // Presence is compared per key before values. Instances from fromBundle hold both keys, so
    // only the values can differ.
    if (arguments.containsKey("storeID") != that.arguments.containsKey("storeID")) {
      return false;
    }
    if (getStoreID() != null ? !getStoreID().equals(that.getStoreID()) : that.getStoreID() != null) {
      return false;
    }
    if (arguments.containsKey("launchedFromReceiverActivity") != that.arguments.containsKey("launchedFromReceiverActivity")) {
      return false;
    }
    if (getLaunchedFromReceiverActivity() != that.getLaunchedFromReceiverActivity()) {
      return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public int hashCode() {
    int result = 1;
    // For example, with id hash h and the flag true, the result is 31*(31+h) + 1.
    result = 31 * result + (getStoreID() != null ? getStoreID().hashCode() : 0);
    result = 31 * result + (getLaunchedFromReceiverActivity() ? 1 : 0);
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    return "PreferencesFragmentArgs{"
        + "storeID=" + getStoreID()
        + ", launchedFromReceiverActivity=" + getLaunchedFromReceiverActivity()
        + "}";
  }
}
