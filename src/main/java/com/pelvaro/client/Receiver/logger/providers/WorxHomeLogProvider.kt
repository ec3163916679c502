package com.pelvaro.client.Receiver.logger.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.pelvaro.client.Receiver.util.AppLog
import java.io.FileNotFoundException

public class WorxHomeLogProvider : ContentProvider() {

    /** Holds the URI of the support bundle last packed for e-mail (SupportBundleHelper.attachFiles). */
    class LogUris {
        /**
         * Volatile so that a URI set on one thread is seen by readers on other threads without
         * locking.
         */
        @Volatile
        private var logBundleUri: Uri? = null

        fun getLogBundleUri(): Uri? = logBundleUri

        fun setLogBundleUri(uri: Uri?) {
            logBundleUri = uri
        }
    }

    companion object {
        private const val TAG   = "WorxHomeLogProvider"
        val logUris = LogUris()
        /**
         * Only the CompressedAppLogs path under this authority maps to code 1. Any other URI gets
         * NO_MATCH and falls to the null-returning branches.
         */
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("com.pelvaro.client.Receiver.logger.providers.WorxHomeLogProvider", "CompressedAppLogs", 1)
        }

        // Content URI under which the compressed app logs are served
        public fun buildLogUri(): Uri {
            // Produces the same authority and path registered in uriMatcher, so the returned URI
            // matches code 1. Both strings must change together.
            val builder = Uri.Builder()
            builder.scheme("content")
            builder.authority("com.pelvaro.client.Receiver.logger.providers.WorxHomeLogProvider")
            builder.path("CompressedAppLogs")
            return builder.build()
        }
    }

    /**
     * Assigned in onCreate and null before then. It is passed as is to the directory lookup.
     */
    private var context: Context? = null


    override fun getType(uri: Uri): String? {
        return when (uriMatcher.match(uri)) {
            1    -> "application/zip"
            else -> null
        }
    }

    override fun onCreate(): Boolean {
        context = getContext()
        return true
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        AppLog.info(TAG, "open file $uri $mode ")
        when (uriMatcher.match(uri)) {
            1 -> {
                // A null directory, or a null or empty listing, ends in a null return rather than
                // an exception.
                val directory = MAMAppLogProvider.getCompressedLogDir(context) ?: return null
                val logFiles = directory.listFiles()
                if (logFiles != null && logFiles.isNotEmpty()) {
                    // Takes index 0 of listFiles, whose order File does not define. With several
                    // files present, which one is served can vary.
                    val f = logFiles[0]
                    try {
                        // The file is always opened read-only, whatever mode the caller asked for.
                        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
                    } catch (e: FileNotFoundException) {
                        AppLog.errorWithThrowable(TAG, "MDX Compressed log file not found", e)
                    }
                }
            }
        }
        return null
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        when (uriMatcher.match(uri)) {
            1 -> { val directory = MAMAppLogProvider.getCompressedLogDir(context) ?: return null
                var retCursor: MatrixCursor? = null
                val logFiles = directory.listFiles()
                if (logFiles != null && logFiles.isNotEmpty()) {
                    val f = logFiles[0]
                    // A null projection defaults to DISPLAY_NAME and SIZE. Column names match
                    // ignoring case, and unknown columns get null.
                    val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
                    retCursor = MatrixCursor(cols)
                    val newRow = retCursor.newRow()
                    for (col in cols)   {
                        if (col.equals(OpenableColumns.DISPLAY_NAME, true)) newRow.add(f.name)
                        else if (col.equals(OpenableColumns.SIZE, true)) newRow.add(f.length().toInt())
                        else newRow.add(null)
                    } }
                // Stays null when the directory has no files, so callers get null rather than an
                // empty cursor.
                return retCursor
            }
            else -> AppLog.error(TAG, "Unknown path queried. Returning null")
        }
        return null
    }


    /**
     * Writes are not supported: delete and update report zero rows, and insert returns null.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
