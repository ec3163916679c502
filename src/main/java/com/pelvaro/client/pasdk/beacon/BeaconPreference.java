/*
 * Dialog preference that holds the hub choices for one store and reads and writes both the
 * selected hub and the hand-free flag in the default shared preferences. setHubs must run before
 * getSelectedIndex or selectHub, because it sets both the list and the key under which the
 * selection is stored.
 */
package com.pelvaro.client.pasdk.beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import java.util.List;

public class BeaconPreference extends DialogPreference {
    private SharedPreferences prefs;
    private List<String> hubNames;
    private String prefKey;

    /**
     * Builds the per-store key from the store string's hash code. ScannerActivity reads and writes
     * the same key, so both screens share one selection.
     */
    public static String prefKeyFor(String store) {
        return "prefResKeyPrefix_" + store.hashCode();
    }

    public boolean isHandFreeEnabled() {
        return prefs.getBoolean("enableHandFree", false);
    }

    public List<String> getHubNames() {
        return hubNames;
    }

    public int getSelectedIndex() {
        // Falls back to the first hub when nothing is stored. A stored name that is no longer in
        // the list gives -1.
        String hubName = prefs.getString(prefKey, hubNames.get(0));
        return hubNames.indexOf(hubName);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    public void setHandFreeEnabled(boolean state) {
        prefs.edit().putBoolean("enableHandFree", state).apply();
    }

    public void setHubs(String store, List<String> hubNames) {
        prefKey = prefKeyFor(store);
        this.hubNames = hubNames;
    }

    public void selectHub(int which) {
        if (hubNames == null || hubNames.size() == 0)
            return;
        // which must be a valid index into hubNames.
        prefs.edit().putString(prefKey, hubNames.get(which)).apply();
    }

    public BeaconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.i("BeaconRanger", "BeaconPreference.BeaconPreference().in");

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
}
