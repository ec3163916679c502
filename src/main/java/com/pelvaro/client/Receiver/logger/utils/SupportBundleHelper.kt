package com.pelvaro.client.Receiver.logger.utils

import android.content.Context
import android.os.Build
import com.pelvaro.client.Receiver.logger.providers.MAMAppLogProvider
import com.pelvaro.client.Receiver.logger.providers.WorxHomeLogProvider
import com.pelvaro.sdk.core.api.CoreSdk
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Gathers the log files of a report and packs them into the one support bundle that the e-mail
 * attaches; WorxHomeLogProvider serves it from the compressed-log folder.
 */
object SupportBundleHelper {

    /**
     * This app's support bundle (packageName null), or the logs of the named managed app together
     * with those of the apps it depends on; empty when none could be had.
     */
    fun getLogFiles(context: Context, packageName: String?): MutableList<File> {
        if (packageName == null) {
            return listOfNotNull(CoreSdk.getInstance(context).loggingGetSupportBundleZip()).toMutableList()
        }
        val appLogs = MAMAppLogProvider.fetchAppLogs(context, packageName) ?: return mutableListOf()
        return (listOf(appLogs) + MAMAppLogProvider.fetchDependentAppLogs(context, appLogs)).toMutableList()
    }

    /**
     * Packs the files into a new bundle in the compressed-log folder, replacing the last one, and
     * records its URI for the e-mail. A name that repeats gets its position in front.
     */
    fun attachFiles(context: Context, files: List<File>) {
        val folder = MAMAppLogProvider.getCompressedLogDir(context) ?: return
        folder.listFiles()?.forEach { it.delete() }
        val names = HashSet<String>()
        ZipOutputStream(FileOutputStream(File(folder, "SupportBundle.zip"))).use { zip ->
            files.forEachIndexed { index, file ->
                zip.putNextEntry(ZipEntry(if (names.add(file.name)) file.name else "${index}_${file.name}"))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        WorxHomeLogProvider.logUris.setLogBundleUri(WorxHomeLogProvider.buildLogUri())
    }

    /** The app and device facts that follow the report's text. */
    fun getSupportBundle(context: Context): String {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return "\n\nApp: ${context.packageName} $version" +
            "\nAndroid: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})" +
            "\nDevice: ${Build.MANUFACTURER} ${Build.MODEL}\n"
    }
}
