package com.pelvaro.client.Receiver.logger.providers

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import com.pelvaro.client.Receiver.logger.FetchLogException
import com.pelvaro.client.Receiver.logger.data.LogSettings
import com.pelvaro.client.Receiver.logger.utils.IoUtils
import com.pelvaro.client.Receiver.util.AppLog
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.io.FilenameUtils

/**
 * For fetching logs for MDX Apps
 */
class MAMAppLogProvider(applicationContext: Context, packageName: String?) {
    private var mContentResolver: ContentResolver
    private var mPackageName: String?
    private var mContext: Context
    fun getContentResolver(): ContentResolver {
        return mContentResolver
    }

    fun buildUri(path: String): Uri {
        // Every URI depends on the package name, so all provider calls fail here when the instance
        // was built with null.
        if (mPackageName == null) {
            throw IllegalStateException("PackageName cannot be null!")
        }
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme("content")
        // The authority is derived from the target package, e.g. "com.example.app" gives
        // "com.example.app.com.citrix.managedApp.Diag", so each managed app answers on its own
        // provider.
        uriBuilder.authority(mPackageName + ".com.pelvaro.managedApp.Diag")
        uriBuilder.path(path)
        return uriBuilder.build()
    }

    fun getCompressedLogsUri(): Uri {
        return buildUri("compressedLogs")
    }

    val loggingParamsUri: Uri
        get() = buildUri("loggingParams")

    suspend fun fetchAppLogsParams(): LogSettings {
        return withContext(Dispatchers.IO) {
            val logSettings = LogSettings()
            try {
                getContentResolver().query(loggingParamsUri, null, null, null, null).use { cursor ->
                    if (cursor != null && cursor.moveToFirst()) {
                        val levelColIndex = cursor.getColumnIndex("DefaultLoggerLevel")
                        val outputColIndex = cursor.getColumnIndex("DefaultLoggerOutput")
                        val level: String
                        val output: String
                        // Both columns must exist before either is read; if one is missing the
                        // defaults from a new LogSettings are returned unchanged.
                        if (levelColIndex >= 0 && outputColIndex >= 0) {
                            level = cursor.getString(levelColIndex)
                            AppLog.info(TAG, "Level from cursor $level")
                            // Values arrive as strings and are parsed to Int; a non-numeric value
                            // throws, is logged below, and leaves any fields not yet set at their
                            // defaults.
                            logSettings.defaultLoggerLevel = level.toInt()
                            output = cursor.getString(outputColIndex)
                            logSettings.defaultLoggerOutput = output.toInt()
                        }
                    }
                }
            } catch (e: Exception) {
                AppLog.errorWithThrowable(TAG, "Error when fetching app log parameters : ", e)
            }
            logSettings
        }
    }

    suspend fun deleteLogs(): Boolean {
        return withContext(Dispatchers.IO) {
            val logFilesUri = buildUri("logFiles")
            try {
                // The result is true whenever no exception is thrown, even if the provider deleted
                // zero rows.
                getContentResolver().delete(logFilesUri, null, null)
            } catch (e: Exception) {
                AppLog.errorWithThrowable(TAG, "deleteLogs", e)
                return@withContext false
            }
            true
        }
    }

    suspend fun updateLogSettings(settings: LogSettings?): Boolean {
        return withContext(Dispatchers.IO) {
            val contentValues = ContentValues()
            // A null settings argument throws here, before the try block, so it propagates to the
            // caller instead of returning false.
            contentValues.put("DefaultLoggerLevel", settings!!.defaultLoggerLevel)
            contentValues.put("DefaultLoggerOutput", settings.defaultLoggerOutput)
            try {
                // As with deleteLogs, the number of updated rows is ignored; only an exception
                // produces false.
                getContentResolver().update(loggingParamsUri, contentValues, null, null)
            } catch (e: Exception) {
                AppLog.errorWithThrowable(TAG, "updateLogSettings", e)
                return@withContext false
            }
            true
        }
    }

    /**
     * Unlike the other operations this runs on the calling thread, so it blocks whoever calls it.
     */
    fun deleteCompressedLogs(): Boolean {
        val compressedLogsUri = getCompressedLogsUri()
        try {
            mContentResolver.delete(compressedLogsUri, null, null)
        } catch (e: Exception) {
            AppLog.errorWithThrowable(TAG, "deleteCompressedLogs", e)
            return false
        }
        return true
    }

    companion object {
        private const val TAG = "MAMAppLogProvider"
        fun saveLogFileFromUri(context: Context, fileUri: Uri): File? {
            val logFolder: File? = getLogFolder(context)
            if (logFolder == null) {
                return null
            }
            var fileInputStream: InputStream? = null
            var fileOutputStream: FileOutputStream? = null
            var cursor: Cursor? = null
            var sshLogFile: File? = null
            try {
                cursor = context.contentResolver.query(fileUri, null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val displayName = "_display_name"
                    val nameIndex = cursor.getColumnIndex(displayName) // Name of the file with ext
                    if (nameIndex >= 0) {
                        val filename = cursor.getString(nameIndex)
                        fileInputStream = context.contentResolver.openInputStream(fileUri)
                        // The display name comes from the other app's provider, so it is passed
                        // through FilenameUtils.getName before it becomes a file name under the log folder.
                        sshLogFile = File(logFolder, FilenameUtils.getName(filename))
                        fileOutputStream = FileOutputStream(sshLogFile)

                        // Reading the bytes
                        val buffer = ByteArray(4096)
                        var read = 0
                        // A read returning 0 also ends the loop, not only end of stream (-1).
                        while (fileInputStream != null && fileInputStream.read(buffer).also { read = it } > 0) {
                            fileOutputStream.write(buffer, 0, read)
                        }
                        fileOutputStream.flush()
                    }
                } else {
                    // A missing or empty cursor is turned into an exception so the shared cleanup
                    // path below runs.
                    throw FetchLogException("Unable to fetch logs from Application")
                }
            } catch (e: Exception) {
                AppLog.errorWithThrowable(TAG, "Exception when adding screenshots : ", e)
                // A partly written copy is removed and the reference cleared, so this method
                // returns null on any failure.
                if (sshLogFile != null) {
                    sshLogFile.delete()
                    sshLogFile = null
                }
            } finally {
                // Streams and cursor are closed on every path; closeQuietly keeps a close failure
                // from replacing the result.
                IoUtils.closeQuietly(fileInputStream)
                IoUtils.closeQuietly(fileOutputStream)
                cursor?.close()
            }
            return sshLogFile
        }

        fun fetchDependentAppLogs(context: Context, zipFile: File): ArrayList<File> {
            val packages: Array<String>? = extractDependentApps(zipFile)
            val dependentAppLogs: ArrayList<File> = ArrayList()
            if (packages != null) {
                for (packageName in packages) {
                    // Blank names, such as from a trailing comma, are skipped.
                    if (!TextUtils.isEmpty(packageName)) {
                        // Fetch
                        val appLog: File? = fetchAppLogs(context, packageName)
                        if (appLog != null) {
                            dependentAppLogs.add(appLog)
                            AppLog.debug(TAG, "MDX app logs fetched successfully for $packageName")
                        } else {
                            AppLog.warn(TAG, "MDX app logs fetching failed for $packageName")
                        }
                    }
                }
            }
            return dependentAppLogs
        }

        /**
         * Provide the packageName of the app for which you want to fetch the logs
         */
        fun fetchAppLogs(context: Context, packageName: String): File? {
            val logFolder: File? = getLogFolder(context)
            if (logFolder == null) {
                return null
            }
            val mamAppLogProvider: MAMAppLogProvider = MAMAppLogProvider(context, packageName)
            val fileUri: Uri = mamAppLogProvider.getCompressedLogsUri()
            var fileInputStream: InputStream? = null
            var fileOutputStream: FileOutputStream? = null
            var cursor: Cursor? = null
            var sshLogFile: File? = null
            try {
                cursor = context.contentResolver.query(fileUri, null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val displayName = "_display_name"
                    val nameIndex = cursor.getColumnIndex(displayName) // Name of the file with ext
                    if (nameIndex >= 0) {
                        val filename = cursor.getString(nameIndex)
                        fileInputStream = context.contentResolver.openInputStream(fileUri)
                        // The display name comes from the other app's provider, so it is passed
                        // through FilenameUtils.getName before it becomes a file name under the log folder.
                        sshLogFile = File(logFolder, FilenameUtils.getName(filename))
                        fileOutputStream = FileOutputStream(sshLogFile)

                        // Reading the bytes
                        val buffer = ByteArray(4096)
                        var read = 0
                        while (fileInputStream != null && fileInputStream.read(buffer).also { read = it } > 0) {
                            fileOutputStream.write(buffer, 0, read)
                        }
                        fileOutputStream.flush()
                    }
                } else {
                    throw FetchLogException("Unable to fetch logs from Application")
                }
            } catch (e: Exception) {
                AppLog.errorWithThrowable(TAG, "Error when fetching all logs for $packageName ", e)
                // A partly written copy is removed, so callers get either a complete file or null.
                if (sshLogFile != null) {
                    sshLogFile.delete()
                }
                return null
            } finally {
                IoUtils.closeQuietly(fileInputStream)
                IoUtils.closeQuietly(fileOutputStream)
                cursor?.close()
            }
            // The remote compressed archive is deleted only after the copy has completed without
            // an exception; a failed copy returns early and leaves it in place.
            if (sshLogFile != null) {
                mamAppLogProvider.deleteCompressedLogs()
            }
            return sshLogFile
        }

        private fun extractDependentApps(zipFile: File): Array<String>? {
            val packages: Array<String>? = extractDependentAppsPackageNames(zipFile)

            // Check if there are any dependent apps
            if (packages != null && packages.size == 1 && packages[0].equals("none", ignoreCase = true)) {
                return null
            }
            return packages
        }

        private fun extractDependentAppsPackageNames(zipFile: File): Array<String>? {
            var packageNames: Array<String>? = null
            var reader: BufferedReader? = null
            var zippedFile: ZipFile? = null
            try {
                zippedFile = ZipFile(zipFile)
                val entries = zippedFile.entries()
                var zipEntry: ZipEntry
                while (entries.hasMoreElements()) {
                    zipEntry = entries.nextElement() as ZipEntry
                    if (!zipEntry.isDirectory) {
                        val name: String = zipEntry.getName()
                        // This is a substring match, so the file is found at any folder depth
                        // inside the archive.
                        if (name.contains("Device_And_AppInfo.txt")) {
                            reader = BufferedReader(InputStreamReader(zippedFile.getInputStream(zipEntry)))
                            var currentLine: String?

                            while (reader.readLine().also { currentLine = it } != null) {
                                if (TextUtils.isEmpty(currentLine)) {
                                    continue
                                }
                                // Making it comparable
                                if (!currentLine!!.lowercase(Locale.US).contains("dependentonapps")) {
                                    continue
                                }
                                // A line with more than one '=' yields more than two parts and is
                                // skipped, as is a line with no value. For example,
                                // "DependentOnApps=a.b,c.d" gives ["DependentOnApps", "a.b,c.d"].
                                val pair: Array<String> = currentLine.split("=".toRegex()).toTypedArray()
                                if (pair.size != 2) {
                                    continue
                                }
                                // Values are split on commas without trimming, so "a.b, c.d" keeps
                                // a leading space on the second name; empty names are filtered out
                                // later by the caller.
                                packageNames = pair[1].split(",".toRegex()).toTypedArray()
                                // Only the first matching line of the first matching entry is
                                // read; later entries can still overwrite the result if their
                                // names also contain the file name.
                                break
                            }
                            reader.close()
                        }
                    }
                }
                zippedFile.close()
            } catch (e: Exception) {
                AppLog.errorWithThrowable(TAG, "extractDependentAppsPackageNames", e)
            } finally {
                try {
                    reader?.close()
                } catch (e: Exception) {
                    AppLog.errorWithThrowable(TAG, "extractDependentAppsPackageNames", e)
                }
                try {
                    zippedFile?.close()
                } catch (e: Exception) {
                    AppLog.errorWithThrowable(TAG, "extractDependentAppsPackageNames", e)
                }
            }
            return packageNames
        }

        /** The folder of the packed support bundle that WorxHomeLogProvider serves; null when it can't be made. */
        fun getCompressedLogDir(context: Context?): File? {
            val folder: File? = context?.getDir("CompressedLogs", 0)
            if (folder == null || !(folder.exists() || folder.mkdir())) {
                AppLog.warn(TAG, "Compressed log folder creation error")
                return null
            }
            return folder
        }

        fun getLogFolder(context: Context?): File? {
            // getDir creates the directory if needed; the exists/mkdir check is a fallback, and a
            // null context also yields null.
            val logFolder: File? = context?.getDir("MDXLogs", 0)
            if (logFolder == null || !(logFolder.exists() || logFolder.mkdir())) {
                AppLog.warn(TAG, "MDXLog folder creation error")
                return null
            }
            return logFolder
        }
    }

    init {
        mContext = applicationContext
        mContentResolver = mContext.contentResolver
        mPackageName = packageName
    }
}
