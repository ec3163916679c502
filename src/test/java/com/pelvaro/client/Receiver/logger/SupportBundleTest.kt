/*
 * Plays both sides of a log fetch. ManagedAppDiag stands in for a managed app's diagnostics
 * content provider, registered under an authority that begins with the prefix later passed to
 * getLogFiles. The chain checked is this: getLogFiles reports the provider's display name,
 * attachFiles packs those files, and the log provider then serves the result as SupportBundle.zip,
 * whose first entry is the fetched file.
 */
package com.pelvaro.client.Receiver.logger

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.pelvaro.client.Receiver.logger.providers.WorxHomeLogProvider
import com.pelvaro.client.Receiver.logger.utils.SupportBundleHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** A managed app's logs, fetched from its diagnostics provider, go into the bundle the log provider serves. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportBundleTest {
    /** The managed app's side: one compressed log archive that names no dependent apps. */
    class ManagedAppDiag : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query answers with one row whose _display_name is mdx.zip, whatever the URI. That
         * name, not the file on disk, is what the fetch is expected to report.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf("mdx.zip")) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // The archive is rewritten in the cache directory on each open, so every read gets a
            // complete zip.
            val file = File(context!!.cacheDir, "mdx-logs.zip")
            ZipOutputStream(file.outputStream()).use {
                it.putNextEntry(ZipEntry("Device_And_AppInfo.txt"))
                it.write("DependentOnApps=none\n".toByteArray())
            }
            // Opened read-only, so the caller gets a descriptor onto the file just written.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri) = "application/zip"
        /**
         * The write operations do nothing: insert gives no URI, and delete and update report zero
         * rows.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun packsAManagedAppsLogsIntoTheServedBundle() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(ManagedAppDiag::class.java, "mdx.app.com.pelvaro.managedApp.Diag")
        val files = SupportBundleHelper.getLogFiles(app, "mdx.app")
        // One file is expected, named mdx.zip after the provider's display name rather than
        // mdx-logs.zip on disk.
        assertEquals(listOf("mdx.zip"), files.map { it.name })

        SupportBundleHelper.attachFiles(app, files)
        val bundle = WorxHomeLogProvider.logUris.getLogBundleUri()!!
        app.contentResolver.query(bundle, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("SupportBundle.zip", it.getString(0))
        }
        // The bundle's first entry must be the fetched file under its display name, so attachFiles
        // is shown to pack files by that name.
        ZipInputStream(app.contentResolver.openInputStream(bundle)).use { assertEquals("mdx.zip", it.nextEntry!!.name) }
    }
}
