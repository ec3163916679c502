/*
 * Builds the navigation action from the main settings screen to the per-store settings.
 * actionBaseToCST returns an empty action, the setters fill a map of arguments, and the navigation
 * library reads getArguments and getActionId when the action is navigated.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData;

import java.util.HashMap;

/**
 * Navigation actions that start from the main settings screen.
 */
public class PreferencesFragmentDirections {
    public static ActionBaseToCST actionBaseToCST() {
        return new ActionBaseToCST();
    }

    /**
     * Action to the per-store settings, carrying the stores and whether they may be edited (the
     * keys CSTSettingsFragmentArgs reads).
     */
    public static class ActionBaseToCST implements NavDirections {
        /**
         * Only the keys that a setter has stored are present, so getArguments can tell an unset
         * value from a set one.
         */
        private final HashMap<String, Object> arguments = new HashMap<>();

        private ActionBaseToCST() {
        }

        /**
         * Each setter returns this, so calls chain:
         * actionBaseToCST().setStoreList(stores).setAllowEdit(true).
         */
        public ActionBaseToCST setAllowEdit(boolean allowEdit) {
            arguments.put("allowEdit", allowEdit);
            return this;
        }

        public ActionBaseToCST setStoreList(CSTStoreListData[] storeList) {
            arguments.put("storeList", storeList);
            return this;
        }

        @Override
        public Bundle getArguments() {
            Bundle result = new Bundle();
            // An unset key is left out of the Bundle entirely rather than written with a default.
            if (arguments.containsKey("allowEdit")) {
                result.putBoolean("allowEdit", (Boolean) arguments.get("allowEdit"));
            }
            if (arguments.containsKey("storeList")) {
                result.putParcelableArray("storeList", (CSTStoreListData[]) arguments.get("storeList"));
            }
            return result;
        }

        @Override
        public int getActionId() {
            return R.id.action_base_to_CST;
        }
    }
}
