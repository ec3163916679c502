/*
 * Checks that StoreRelatedCSTSettings reads each store's row from the store data provider, and
 * that empty access values get their defaults. A test ContentProvider registered under the
 * provider's authority answers the FetchCSTStoreList query with two rows. The settings object is
 * built over an empty preference screen, and getStoreListFromDb is compared with the expected list
 * of CSTStoreListData.
 */
package com.pelvaro.client.Receiver.util

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.preference.PreferenceManager
import app.featureflag.FeatureFlags
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The settings list each added store's device access as the store data provider returns it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoreRelatedCSTSettingsTest {

    /** Answers FetchCSTStoreList as StoreDataProvider does: URL, store type, then the access columns. */
    class StoreRows : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            assertEquals("FetchCSTStoreList", uri.lastPathSegment)
            // The columns are URL and StoreType followed by whatever projection the caller passes,
            // in the caller's order; the !! makes the query require a projection.
            val cursor = MatrixCursor(arrayOf("URL", "StoreType") + projection!!)
            // The two rows leave alternate access columns empty, so the expected list covers both
            // values read from a column and the defaults used for an empty one.
            cursor.addRow(arrayOf("https://added.example.test/", "0", "", "1", "", "2"))
            cursor.addRow(arrayOf("https://ica.example.test/", "1", "1", "", "1", ""))
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun eachStoresAccessIsReadFromItsColumnAndEmptyValuesTakeTheirDefaults() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        FeatureFlags.init(context)
        // Registering under StoreDataProvider's authority routes the settings' queries for that
        // authority to StoreRows.
        Robolectric.setupContentProvider(StoreRows::class.java, "com.pelvaro.client.Receiver.repository.storage.StoreDataProvider")
        val screen = PreferenceManager(context).createPreferenceScreen(context)

        // The settings get the screen, a store id, a supervisor job, the IO dispatcher and an
        // empty callback; the whole test body runs inside runBlocking.
        val settings = StoreRelatedCSTSettings(context, screen, "store1", SupervisorJob(), Dispatchers.IO) {}

        assertEquals(listOf(
            CSTStoreListData("https://added.example.test/", 3, 1, 0, 2, false),
            CSTStoreListData("https://ica.example.test/", 1, 0, 1, 0, true)
        ), settings.getStoreListFromDb())
    }
}
