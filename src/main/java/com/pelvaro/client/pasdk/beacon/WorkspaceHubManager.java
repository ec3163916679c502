package com.pelvaro.client.pasdk.beacon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

/**
 * The Manager for Workspace Hub.
 *
 * Gets or creates the Workspace Hub View from the configuration in SharedPreferences.
 *
 * Example:
 * Get the Workspace-Hub view.
 *     WorkspaceHubView hubView = WorkspaceHubManager.getOrCreateHub(activity);
 *     if(hubView == null){
 *         ;// return the control right back to the caller, no other action is required.
 *     }
 */
public class WorkspaceHubManager {
    /**
     * The reference is weak so a hub no longer used elsewhere can be collected; only the most
     * recent hub is tracked.
     */
    private static WeakReference<WorkspaceHubView> hubRef;

    /**
     * Get a new Workspace Hub view instance if Hub is configured, null otherwise.
     * A previous hub that is not destroyed yet is disconnected first.
     * @param activity : activity instance used to create the Workspace Hub
     * @return WorkspaceHubView : Workspace hub instance
     */
    public static WorkspaceHubView getOrCreateHub(Activity activity) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Returns null unless the hub is enabled in the default preferences.
        if (!mPrefs.getBoolean("enableWorkspaceHub", false)) {
            return null;
        }

        int enterRegion;
        int exitRegion;
        // The thresholds may be stored as int or as string, so a ClassCastException falls back to
        // parsing a string; a non-numeric string then throws NumberFormatException. The defaults
        // are -40 to enter and -70 to exit.
        try{
            enterRegion = mPrefs.getInt("enterRegion", -40);
            exitRegion = mPrefs.getInt("exitRegion", -70);
        }catch (ClassCastException e){
            enterRegion =  Integer.parseInt(mPrefs.getString("enterRegion", String.valueOf(-40)));
            exitRegion = Integer.parseInt(mPrefs.getString("exitRegion", String.valueOf(-70)));
        }
        boolean enableHandsFree = mPrefs.getBoolean("enableHandFree", false);

        WeakReference<WorkspaceHubView> v = hubRef;
        // At most one live hub is kept: an earlier one that is not yet destroyed is disconnected
        // before the new one replaces it.
        if(v != null && v.get() != null && !v.get().isDestroyed()) {
            v.get().disconnect();
        }

        final BeaconRanger benRanger = new BeaconRanger(activity, enterRegion, exitRegion, enableHandsFree);
        hubRef = new WeakReference<WorkspaceHubView>(benRanger);
        return  benRanger;
    }

}
