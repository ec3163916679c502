/*
 * Keeps the state of a move from an on-premises store to a cloud store, using flags and counters
 * in injected shared preferences and migration and validity values in the auto-configuration
 * registry database. The preferred store is the saved store whose user input equals the stored
 * config store URL. getSessionInfo, currentStoreUrl and the expiry check all depend on that
 * lookup. The expiry path starts a coroutine on the main thread, reads the registry on IO and
 * compares UTC days. Once the validity day is reached, it shows a dialog that cannot be cancelled;
 * its button opens StoreListActivity with the session info and finishes the current activity.
 */
package com.pelvaro.client.Receiver.ui.cloudmigration.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import io.reactivex.Single
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.ui.activities.StoreListActivity
import com.pelvaro.client.Receiver.ui.cloudmigration.MigrationConstants
import com.pelvaro.client.Receiver.util.SessionInfo
import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper
import com.pelvaro.client.Receiver.util.autoconfig.model.Registry
import app.featureflag.FeatureFlags
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class CloudMigrationHelper : KoinComponent {

    /**
     * Koin resolves the qualified shared-preference instance on first access, and every getter and
     * setter below reads or writes through it.
     */
    protected val preferences: AppPreferences by inject(named("defaultSharedPreference"))

    /**
     * Returns the storeId of the first saved store whose userInput equals the config store URL, or
     * an empty string when there are no stores or none match.
     */
    fun getPreferredStoreId(): String {
        val allStores = DependencyFactory.createStoreRepository().allStoreInputs
        if (allStores.isNullOrEmpty()) {
            return ""
        }
        for (bean in allStores) {
            // The config URL is read again on each pass. A null bean gives a null userInput, which
            // never equals the non-null URL, so null entries are skipped.
            if (bean?.userInput.equals(getConfigStoreUrl())) {
                return bean.store.storeId
            }
        }
        return ""
    }

    /**
     * The registry is loaded only when the Single is subscribed to. A null or empty migration URL
     * ends in NoDataError instead of success, so subscribers must handle onError.
     */
    fun fetchMigrationUrl(context: Context): Single<String> {
        return Single.create { emitter ->
            val helper = AutoConfigDbHelper(context)
            val registry: Registry = Registry.load(helper)
            val url = registry.migrationStoreUrl
            if (url.isNullOrEmpty()) {
                emitter.onError(NoDataError())
            } else {
                emitter.onSuccess(url)
            }
        }
    }

    fun getConfigStoreUrl(): String {
        return preferences.getString(MigrationConstants.configStoreUrlKey, "")
    }

    fun getSkipCount(): Int {
        // With no count stored, this returns retryMaxCount rather than zero.
        return preferences.getInt(MigrationConstants.skipCountKey, MigrationConstants.retryMaxCount)
    }

    /**
     * Returns the raw registry text; shouldShowStoreExpiryDialog treats it as epoch milliseconds.
     */
    suspend fun getStoreValid(context: Context): String? {
        return withContext(Dispatchers.IO) {
            val helper = AutoConfigDbHelper(context)
            val registry: Registry = Registry.load(helper)
            registry.storeFrontValidUntil
        }
    }

    fun getSessionInfo(): SessionInfo? {
        // With no preferred store, an empty id is looked up; a null result gives null session info
        // instead of an exception.
        val allStores = DependencyFactory.createStoreRepository().getStoreInput(getPreferredStoreId())
        return allStores?.let {
            SessionInfo(allStores)
        }
    }

    fun isMigrated(): Boolean {
        return preferences.getBoolean(MigrationConstants.migratedKey, false)
    }

    fun hasPreferredStore(): Boolean {
        // True when any saved store is marked primary; the config URL plays no part here.
        return DependencyFactory.createStoreRepository().allStoreInputs.any { storeInput -> storeInput.store.isPrimary }
    }

    fun isCloudPreference(): Boolean {
        return preferences.getBoolean(MigrationConstants.cloudPreferenceKey, false)
    }

    fun isCurrentStoreCloud(): Boolean {
        return preferences.getBoolean(MigrationConstants.currentStoreCloudKey, false)
    }

    fun isOnPremConfigUrl(onPremConfigUrl: String): Boolean {
        // An empty argument is rejected first, so a blank input never matches an unset config URL.
        if (TextUtils.isEmpty(onPremConfigUrl)) {
            return false
        }
        return if (onPremConfigUrl == getConfigStoreUrl()) {
            true
        } else false
    }

    fun removeMigrationUrlFromDB(context: Context): Job {
        // The new IO scope is not tied to any lifecycle, and the returned Job lets callers join or
        // cancel it. Once the blank URL is saved, fetchMigrationUrl fails with NoDataError.
        return CoroutineScope(Dispatchers.IO).launch {
            val helper = AutoConfigDbHelper(context)
            val registry: Registry = Registry.load(helper)
            registry.setMigrationUrl("")
            registry.save(helper)
        }
    }

    fun setCloudPreference(cloudPreference: Boolean) {
        preferences.putBoolean(MigrationConstants.cloudPreferenceKey, cloudPreference)
    }

    fun setCurrentStoreCloud(isCloudStore: Boolean) {
        preferences.putBoolean(MigrationConstants.currentStoreCloudKey, isCloudStore)
    }

    fun setMigrated(migrated: Boolean) {
        preferences.putBoolean(MigrationConstants.migratedKey, migrated)
    }

    fun setConfigStoreUrl(configStoreUrl: String) {
        preferences.putString(MigrationConstants.configStoreUrlKey, configStoreUrl)
    }

    fun setSkipCount(count: Int) {
        preferences.putInt(MigrationConstants.skipCountKey, count)
    }

    /** Whether the move from StoreFront to Workspace is turned on for this app. */
    fun isEnabled(): Boolean = FeatureFlags.getInstance().isEnabled(R.string.rfandroid_7770_sf_to_ws_migration) == true

    /** Records whether the store the user opened runs in the cloud (true) or on premises. */
    fun setMigrationState(migrationEnabled: Boolean) {
        preferences.putBoolean(MigrationConstants.migrationStateKey, migrationEnabled)
    }

    /**
     * Reads the key that setMigrationState writes and is false when nothing is stored.
     */
    fun isMigrationEnabled(): Boolean = preferences.getBoolean(MigrationConstants.migrationStateKey, false)

    /** A store added with the on-premises config URL is the one the migration moves away from. */
    fun isEligible(userInput: String?): Boolean = isOnPremConfigUrl(userInput ?: "")

    fun setFeedbackPending(pending: Boolean) {
        preferences.putBoolean(MigrationConstants.feedbackPendingKey, pending)
    }

    /**
     * Reads the key that setFeedbackPending writes.
     */
    fun isFeedbackRequired(): Boolean = preferences.getBoolean(MigrationConstants.feedbackPendingKey, false)

    /** The feedback screen's "may contact me" box; it is sent along with the feedback. */
    fun setCheckedState(checked: Boolean) {
        preferences.putBoolean(MigrationConstants.feedbackContactKey, checked)
    }

    /** The address of the account the user is moving away from, or null when it is gone. */
    fun currentStoreUrl(): String? =
        DependencyFactory.createStoreRepository().getStoreInput(getPreferredStoreId())?.userInput

    /** The auto-configuration names the on-premises store that a migration starts from. */
    fun processConfigStoreUrl(configStoreUrl: String) {
        setConfigStoreUrl(configStoreUrl)
    }

    /**
     * Returns false when the flag is off for this storeId, when there is no preferred store, or
     * when no validity value exists. Otherwise it compares days: on the validity day the two
     * strings are equal, so this returns true, and it stays true on later days; a day earlier
     * returns false.
     */
    suspend fun shouldShowStoreExpiryDialog(context: Context, storeId: String?): Boolean {
        val isEnabled: Boolean = FeatureFlags.getInstance().isEnabled(R.string.rfandroid_7770_sf_to_ws_migration, storeId)
        if (!isEnabled || getPreferredStoreId().isEmpty()) {
            return false
        }
        val validTime = getStoreValid(context)
        if (validTime.isNullOrEmpty()) {
            return false
        }
        // Both dates are formatted as UTC days so the string comparison is chronological
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("Etc/UTC")
        // toLong throws NumberFormatException on non-numeric text, and the exception propagates
        // out of this suspend function.
        val storeFrontValidUntil = sdf.format(Date(validTime.toLong()))
        val currentDate = sdf.format(Date())
        return (currentDate >= storeFrontValidUntil)
    }

    fun showMigrationDialog(activity: Activity, title: String, message: String, buttonText: String) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(buttonText) { dialogInterface: DialogInterface, _: Int ->
                val bundle = Bundle()
                // The session info is null when no preferred store matches.
                bundle.putBinder(MigrationConstants.onPremStoreBeanKey, getSessionInfo())
                bundle.putBoolean(MigrationConstants.onPremStoreExpiredKey, true)
                val intent = Intent(activity, StoreListActivity::class.java)
                intent.putExtras(bundle)
                activity.startActivity(intent)
                // Finishing after the start takes the current screen off the back stack, so back
                // does not return to it.
                activity.finish()
            }
            .show()
    }

    fun  showStoreExpiryDialog(
        activity: Activity,
        title: String,
        message: String,
        buttonText: String,
        storeId: String?,
    ) {
        // The Main dispatcher lets the dialog be built on the UI thread while the registry read
        // moves to IO inside getStoreValid. This scope is not cancelled when the activity is
        // destroyed.
        CoroutineScope(Dispatchers.Main).launch {
            if (shouldShowStoreExpiryDialog(activity, storeId)) {
                showMigrationDialog(activity, title, message, buttonText)
            }
        }
    }
}
