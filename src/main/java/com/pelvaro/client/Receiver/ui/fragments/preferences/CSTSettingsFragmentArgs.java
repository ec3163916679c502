/*
 * Unpacks the store-settings screen's arguments, an optional array of store entries and an edit
 * permission flag, from a navigation Bundle into a private map. fromBundle writes both keys every
 * time, so the getters can cast map entries directly. equals, hashCode and toString read back
 * through those getters.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData;

import java.util.Arrays;
import java.util.HashMap;

public class CSTSettingsFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  private CSTSettingsFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static CSTSettingsFragmentArgs fromBundle(@NonNull Bundle bundle) {
    CSTSettingsFragmentArgs __result = new CSTSettingsFragmentArgs();
    bundle.setClassLoader(CSTSettingsFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("storeList")) {
      CSTStoreListData[] storeList;
      // The Bundle only hands back a Parcelable[], which cannot be cast to the element type. Each
      // element is therefore copied into a new CSTStoreListData[]. arraycopy throws
      // ArrayStoreException if any element is of another type.
      Parcelable[] __array = bundle.getParcelableArray("storeList");
      if (__array != null) {
        storeList = new CSTStoreListData[__array.length];
        System.arraycopy(__array, 0, storeList, 0, __array.length);
      } else {
        // A present key holding null is accepted here and kept as a null list, unlike the non-null
        // string ids in the sibling argument classes.
        storeList = null;
      }
      __result.arguments.put("storeList", storeList);
    } else {
      // A missing list is stored as null, so getStoreList may return null.
      __result.arguments.put("storeList", null);
    }
    if (bundle.containsKey("allowEdit")) {
      boolean allowEdit;
      allowEdit = bundle.getBoolean("allowEdit");
      __result.arguments.put("allowEdit", allowEdit);
    } else {
      // Editing is allowed unless the Bundle explicitly sets allowEdit to false.
      __result.arguments.put("allowEdit", true);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public boolean getAllowEdit() {
    return (boolean) arguments.get("allowEdit");
  }

  @SuppressWarnings("unchecked")
  public CSTStoreListData[] getStoreList() {
    // Returns the same array object held in the map, so any change a caller makes to its elements
    // is seen by later calls.
    return (CSTStoreListData[]) arguments.get("storeList");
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
    CSTSettingsFragmentArgs that = (CSTSettingsFragmentArgs) object;
    if (arguments.containsKey("storeList") != that.arguments.containsKey("storeList")) {
      return false;
    }
    if (getStoreList() != null ? !getStoreList().equals(that.getStoreList()) : that.getStoreList() != null) {
      return false;
    }
    if (arguments.containsKey("allowEdit") != that.arguments.containsKey("allowEdit")) {
      return false;
    }
    if (getAllowEdit() != that.getAllowEdit()) {
      return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public int hashCode() {
    int result = 1;
    // Arrays.hashCode gives 0 for a null array and otherwise combines the hashes of the elements
    // in order.
    result = 31 * result + java.util.Arrays.hashCode(getStoreList());
    result = 31 * result + (getAllowEdit() ? 1 : 0);
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    return "CSTSettingsFragmentArgs{"
        + "storeList=" + getStoreList()
        + ", allowEdit=" + getAllowEdit()
        + "}";
  }
}
