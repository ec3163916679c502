/*
 * Runs the location step of a CST flow on top of CSTHelper. A two-button dialog asks the user; on
 * allow, the user is either sent to the system location settings when both the network and GPS
 * providers are off, or CST_ACCESS_ALLOWED is pushed to updateVDCallback and the given
 * UpdateDBCallback and an analytics event is logged. Deny records CST_ACCESS_DENIED the same way.
 * configureVDWithAccessValue runs the inherited setup only when the runtime location permission is
 * granted, and a never-ask-again flag in default SharedPreferences chooses between a permission
 * request and a redirect to the permission settings dialog.
 */
package com.pelvaro.client.module.vd.sens

import analytics.AnalyticsTracker
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import androidx.core.content.edit
import callback.UpdateDBCallback
import callback.UpdateVDCallback
import com.pelvaro.client.module.vd.CSTHelper
import com.pelvaro.hdx.client.AlertDialogHelper
import com.pelvaro.hdx.client.AndroidPermissionHelper
import com.pelvaro.hdx.client.session.SessionConfig
import com.pelvaro.hdx.client.util.ActivityForResultInterface
import app.featureflag.FeatureFlagManager
import app.logging2.Logger2
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

/**
 * Supplies the location-specific column name, default value, dialog choice and feature flag
 * through the overrides below; every dialog casts mContext to Activity, so a non-Activity context
 * throws ClassCastException.
 */
class LocationPermissionHelper(
    context: Context,
    sessionInfo: SessionConfig,
    updateVDCallback: UpdateVDCallback,
) :
    CSTHelper(context, sessionInfo, updateVDCallback) {

    override fun checkAndUseConfigServiceSettings(): Boolean {
        return false
    }

    private fun showLocationCSTDialog(onAllowClick: () -> Unit, onDenyClick: () -> Unit) {
        AlertDialogHelper.showAlertDialog(mContext as Activity,
            mContext.getString(R.string.location_cst_title),
            mContext.getString(R.string.location_cst_message),
            mContext.getString(R.string.cst_allow),
            mContext.getString(R.string.cst_deny),
            onAllowClick,
            onDenyClick)
    }

    // If the device level location permission is turned off and user allows the CST location access then launch the system
    // settings so that the user can turn on the location permission and if the permissions are already on then setup the VDA.
    override fun showCSTDialog(updateDBCallback: UpdateDBCallback) {
        showLocationCSTDialog({
            // askDeviceLevelLocationAccess is true only when both providers are off; on that path
            // no access value is stored, and the user is only pointed to the settings screen.
            if (askDeviceLevelLocationAccess()) {
                showDevicePermissionDialog(onAllowClick = {
                    try {
                        // Request code 2000 tags the settings launch; any exception while opening
                        // it is only logged, so access stays unchanged.
                        ActivityForResultInterface.launchForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            2000,
                            sessionInfo)
                    } catch (e: Exception) {
                        Logger2.debug(TAG, "Exception while opening Location device setting " + e.message)
                    }
                }, {
                })
            } else {
                // Providers are on: the VD is updated before the DB callback, both with 1.
                updateVDCallback.updateAccess(CST_ACCESS_ALLOWED)
                updateDBCallback.updateDB(CST_ACCESS_ALLOWED)
                AnalyticsTracker.getInstance().trackEvent("CST_Location",
                    "CST_Location_Access",
                    "CST Location Allowed")
            }
        }, {
            // Deny stores 0 in both places, the same value as the default.
            updateVDCallback.updateAccess(CST_ACCESS_DENIED)
            updateDBCallback.updateDB(CST_ACCESS_DENIED)
            AnalyticsTracker.getInstance().trackEvent("CST_Location", "CST_Location_Access", "CST Location Denied")
        })
    }

    /**
     * Uses the same title as the CST dialog but with the settings-screen message and OK/Cancel
     * buttons; each callback runs on its button.
     */
    fun showDevicePermissionDialog(onAllowClick: () -> Unit, onDenyClick: () -> Unit) {
        AlertDialogHelper.showAlertDialog(mContext as Activity,
            mContext.getString(R.string.location_cst_title),
            mContext.getString(R.string.openLocationSettingScreenCST),
            mContext.getString(R.string.strOk),
            mContext.getString(R.string.strCancel),
            onAllowClick,
            onDenyClick)

    }

    // If the android device level Location permission is turned off then ask for it and if the user accepts the android
    // device level permission then proceed for VDA setup by configuring GPS access value pref in VDA
    override fun configureVDWithAccessValue() {
        val activity = mContext as Activity
        val handler = Handler(Looper.getMainLooper())
        // Only a granted runtime permission reaches the inherited setup; otherwise nothing is
        // configured in this call.
        if (AndroidPermissionHelper.isLocationPermissionGranted(activity)) {
            super.configureVDWithAccessValue()
        } else {
            // The flag reads false when never saved; once true, the settings redirect dialog is
            // posted to the main looper instead of another runtime request.
            if (getNeverAskAgainValue(activity)) {
                handler.post {
                    AndroidPermissionHelper.showRedirectToPermissionSettingsDialog(activity,
                        AndroidPermissionHelper.locationKey)
                }
            } else {
                AndroidPermissionHelper.requestPermission(activity, null)
            }
        }
    }

    // Report the app's current location permission to the VD without showing the CST dialog.
    override fun switchToNonCSTFlow() {
        // Maps the permission check to 1 or 0, the same numbers as CST_ACCESS_ALLOWED and
        // CST_ACCESS_DENIED.
        val permission = if (AndroidPermissionHelper.isLocationPermissionGranted(mContext as Activity)) 1 else 0
        updateVDCallback.updateAccess(permission)
    }

    override fun shouldShowDialogBasedOnDBValue(dbFetchedValue: Int): Boolean {
        // A stored 0, which is both the denied value and the default, means the dialog should be
        // shown; 1 suppresses it.
        return dbFetchedValue == 0
    }

    override fun getCSTDefaultValue(): Int {
        return LOCATION_DEFAULT_ACCESS_VALUE
    }


    override fun getCSTColumnName(): String {
        return "LocationAccess"
    }

    override fun handleIcaLaunchWithEmptyStoreId() {
        // Runs the full dialog but discards the DB write, so only updateVDCallback and analytics
        // see the choice.
        showCSTDialog(object : UpdateDBCallback {
            override fun updateDB(accessValue: Int) {
            }
        })
    }

    fun updateCSTAccessBasedOnAndroidPermission(accessValue: Int) {
        // 1 goes through updateCSTAccessForStore; any other value, for example 0 or 2, writes
        // CST_ACCESS_DENIED to the LocationAccess column for all stores.
        if (accessValue == CST_ACCESS_ALLOWED) {
            updateCSTAccessForStore(accessValue)
        } else {
            updateAllStores("LocationAccess", CST_ACCESS_DENIED)
        }
    }

    //Verify if device Location is ON or OFF
    fun askDeviceLevelLocationAccess(): Boolean {
        val locationManager = getLocationManager(mContext)
        // Either provider alone is enough: GPS off but network on gives false, so no settings
        // prompt.
        return !(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER))
    }

    fun configureVDWithBgAccessValue() {
        // Calls the inherited setup directly, skipping the runtime permission check in the
        // override above.
        super.configureVDWithAccessValue()
    }

    fun getLocationManager(context: Context): LocationManager {
        return context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    companion object {
        private const val NEVER_ASK_AGAIN_PREFS_KEY = "neverAskAgainLocation"
        const val TAG = "LocationPermissionHelper"
        const val LOCATION_DEFAULT_ACCESS_VALUE = 0
        const val CST_ACCESS_ALLOWED = 1
        const val CST_ACCESS_DENIED = 0
        @JvmField
        var isReturnedFromSettingsScreen: Boolean = false

        @JvmStatic
        fun isFeatureFlagEnabled(context: Context): Boolean {
            return FeatureFlagManager.getInstance()
                .isFeatureEnabled(context.getString(R.string.cst_location_access_featureflag), true)
        }

        @JvmStatic
        fun getDefaultSharedPreference(context: Context): SharedPreferences {
            return PreferenceManager.getDefaultSharedPreferences(context)
        }

        @JvmStatic
        fun saveNeverAskAgainValue(context: Context, value: Boolean) {
            val preferences = getDefaultSharedPreference(context)
            // The androidx edit extension applies the change asynchronously by default rather than
            // committing it.
            preferences.edit {
                putBoolean(NEVER_ASK_AGAIN_PREFS_KEY, value)
            }
        }

        fun getNeverAskAgainValue(context: Context): Boolean {
            // Defaults to false, so the first denial path issues a runtime request rather than the
            // settings redirect.
            return getDefaultSharedPreference(context).getBoolean(NEVER_ASK_AGAIN_PREFS_KEY, false)
        }
    }

    override fun getFeatureFlagValue(): Boolean {
        // Delegates to the companion check so instance and static callers read the same flag.
        return isFeatureFlagEnabled(mContext)
    }

}
