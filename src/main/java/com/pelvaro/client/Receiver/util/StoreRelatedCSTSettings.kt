/*
 * Builds the store-related CST part of a settings screen from store rows read through a content
 * provider. showStoreRelatedSettings starts work on the IO dispatcher under the given supervisor
 * job. That work reads the store list, then on the main thread either wires the "storeSettings"
 * click or removes the whole category when no rows come back. Each click reads the list again and
 * hands it to the showCSTSettingsFragment callback on the main thread.
 */
package com.pelvaro.client.Receiver.util

import android.content.Context
import android.database.Cursor
import android.net.Uri
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.repository.cst.CSTProviderHelper
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData
import app.featureflag.FeatureFlags
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StoreRelatedCSTSettings(
    val mContext: Context,
    private val settingsScreen: PreferenceScreen,
    private val mStoreId: String,
    private val supervisorJob: CompletableJob,
    private val ioDispatcher: CoroutineDispatcher,
    val showCSTSettingsFragment: (List<CSTStoreListData>) -> Unit)
{
    private val logTag = "StoreRelatedSettings"

    /**
     * Null when the screen has no preference with this key; the click setup then does nothing.
     */
    val category: PreferenceCategory? =
        settingsScreen.findPreference<PreferenceCategory>("storeRelatedSettingsKey")

    private val isCSTMicAccessFeatureFlagEnabled: Boolean = FeatureFlags.getInstance().isFeatureEnabled(
        R.string.cst_microphone_access_featureflag,
        mStoreId
    )
    private val isCSTLocationAccessFeatureflagEnabled: Boolean = FeatureFlags.getInstance().isFeatureEnabled(
        R.string.cst_location_access_featureflag,
        mStoreId
    )
    private val isCSTWebCamFeatureflagEnabled: Boolean = FeatureFlags.getInstance().isFeatureEnabled(
        R.string.hdx_37489_webcam_redirection,
        mStoreId
    )

    /**
     * Appends rows to the caller's list instead of returning one. A null or empty cursor leaves
     * the list unchanged.
     */
    private suspend fun queryStoreListFromDb(storeList: ArrayList<CSTStoreListData>) {
        val uri = Uri.parse("content://com.pelvaro.client.Receiver.repository.storage.StoreDataProvider/FetchCSTStoreList")
        val cursor: Cursor? = mContext.contentResolver.query(
            uri, CSTProviderHelper.getAccessTypes(), null, null, null
        )

        // use closes the cursor even when reading a row throws.
        cursor.use { cursorData ->
            if (cursorData != null && cursorData.count > 0) {
                // Needed before the do-while because the first row is read before any moveToNext
                // call.
                cursorData.moveToFirst()
                do {
                    val storeType = cursorData.getInt(1)

                    // Columns as StoreDataProvider returns them: 0 store URL, 1 store type, then
                    // CSTProviderHelper.accessTypes in order: 2 CDM, 3 mic, 4 location, 5 camera.
                    // An empty CDM value defaults to 3 (ask each time), the others to 0.
                    val storeData = CSTStoreListData(
                        storeUrl = cursorData.getString(0),
                        cdmAccess = getIntColumnOrDefault(cursorData, 2, 3),
                        microphoneAccess = getIntColumnOrDefault(cursorData, 3, 0),
                        locationAccess = getIntColumnOrDefault(cursorData, 4, 0),
                        cameraAccess = getIntColumnOrDefault(cursorData, 5, 0),
                        isDirectICAStore = storeType == CSTProviderHelper.StoreType.DIRECT_ICA_STORE.ordinal
                    )
                    storeList.add(storeData)
                } while (cursorData.moveToNext())
            }
        }
    }

    // An empty column value falls back to the given default.
    private fun getIntColumnOrDefault(cursor: Cursor, columnIndex: Int, defaultValue: Int): Int {
        // A non-numeric value, such as "x", throws NumberFormatException here, which
        // getStoreListFromDb catches. "2" gives 2 and "" gives the default.
        val cstValue: String = cursor.getString(columnIndex)
        return if (cstValue.isEmpty()) defaultValue else cstValue.toInt()
    }

    private suspend fun handleCSTPreference() {
        val cstStoreList = getStoreListFromDb()
        // Preference changes happen on the main thread, while the database read above stays on the
        // caller's dispatcher.
        withContext(Dispatchers.Main) {
            if (cstStoreList.isNotEmpty()) {
                setupStoreSettingsClick()
            } else {
                AppLog.warn(logTag, "No stores added, removing CST CDM preference ")
                // Runs on the main thread; the whole category goes when no store
                // rows are found.
                settingsScreen.removePreference(category)
            }
        }
    }

    /**
     * Never throws a caught Exception. If a row fails, the rows added before it are still
     * returned, so the list may be partial or empty.
     */
    suspend fun getStoreListFromDb(): ArrayList<CSTStoreListData> {
        val cstStoreList: ArrayList<CSTStoreListData> = arrayListOf()

        try {
            queryStoreListFromDb(cstStoreList)
        } catch (e: Exception) {
            AppLog.info(logTag, "Exception while fetching from DB")
        }
        return cstStoreList
    }

    fun setupStoreSettingsClick() {
        // Returning true marks the click as handled.
        category?.findPreference<Preference>("storeSettings")?.setOnPreferenceClickListener {
            showCSTSettingsFragment()
            true
        }
    }

    /**
     * Each call reads the database again, so the fragment sees rows current at click time. The
     * returned Job can be cancelled, and so can the shared supervisorJob.
     */
    fun showCSTSettingsFragment(): Job {
        // A fresh scope whose parent is supervisorJob, so one failed launch does not cancel the
        // other coroutines under it.
        return CoroutineScope(ioDispatcher + supervisorJob).launch {
            val cstStoreList = getStoreListFromDb()
            withContext(Dispatchers.Main) {

                showCSTSettingsFragment.invoke(cstStoreList)
            }
        }
    }

    /**
     * Entry point. It is fire-and-forget, and nothing waits for the launched work.
     */
    fun showStoreRelatedSettings() {
        CoroutineScope(ioDispatcher + supervisorJob).launch {
            handleCSTPreference()
        }
    }
}
