/*
 * Gathers what a support request needs: which apps can be reported on, details of picked
 * screenshots, log files and a saved description. Picked URIs are filtered to images and turned
 * into Image records, whose sizes can be summed and whose contents are copied into the log file
 * list before sendFiles hands the list to SupportBundleHelper. Descriptions are stored per package
 * in the "android_resources" multiprocess preferences, written by saveInfo and read back by
 * buildComposeData. The suspend methods run their work on the IO dispatcher.
 */
package com.pelvaro.client.Receiver.logger.data

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.text.TextUtils
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.XMHelper.XMAdapter
import com.pelvaro.client.Receiver.logger.providers.MAMAppLogProvider
import com.pelvaro.client.Receiver.logger.utils.IoUtils
import com.pelvaro.client.Receiver.logger.utils.SupportBundleHelper
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import app.injection.UseCaseFactory
import security.CertificateValidator
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "LoggerDataSource"

class LoggerDataSource {
    /**
     * Taken from the application object in init, so every method works against the application
     * context rather than a screen's.
     */
    private val appContext: Context

    companion object {
        val supportEmails = arrayOf("support@acme.example")
    }

    init {
        appContext = CitrixApplication.getApplication()
        UseCaseFactory()
    }

    /**
     * Trusts the resolver's MIME type when there is one and only sniffs the stream when the type
     * is empty.
     */
    private fun isImageUri(uri: Uri): Boolean {
        val resolver = appContext.contentResolver
        val type = resolver.getType(uri)
        return if (TextUtils.isEmpty(type)) {
            var inputStream: InputStream? = null
            try {
                // A provider that yields no stream counts as not an image.
                inputStream = resolver.openInputStream(uri) ?: return false

                val options = BitmapFactory.Options()
                // Only the header is parsed, so no pixel memory is allocated for large images.
                options.inJustDecodeBounds = true

                BitmapFactory.decodeStream(inputStream, null, options)

                // Decoding leaves outWidth and outHeight unset when the data is not a readable
                // image, so positive sizes on both axes are taken as proof of an image.
                options.outWidth > 0 && options.outHeight > 0
            } catch (e: IOException) {
                false
            } finally {
                IoUtils.close(inputStream)
            }
        } else {
            // For example "image/png" passes and "application/pdf" does not.
            type != null && type.contains("image")
        }
    }

    suspend fun addScreenShots(
        fileList: MutableList<File>,
        imageList: List<Image>
    ) {
        withContext(Dispatchers.IO) {
            for (image: Image in imageList) {
                val screenShotFile =
                    MAMAppLogProvider.saveLogFileFromUri(appContext, image.uri)

                // Copies that return null are dropped, so fileList can grow by fewer entries than
                // imageList holds.
                screenShotFile?.let { fileList.add(it) }
            }
        }
    }

    /**
     * Sums the sizes already recorded in each Image, with no I/O: a null or empty list gives 0,
     * and sizes 1200 and 800 give 2000.
     */
    suspend fun calculateImageSize(imageList: List<Image>?): Long {
        return withContext(Dispatchers.IO) {
            var totalSize: Long = 0
            if (imageList != null) {
                for (image: Image in imageList) {
                    totalSize += image.size
                }
            }
            totalSize
        }
    }

    fun getAppInfo(packageName: String): InstalledApp {
        var packageInfo: ApplicationInfo
        val resolver = appContext.packageManager
        // Throws PackageManager.NameNotFoundException for a package that is not installed.
        // getInstalledApps catches it, but buildComposeData lets it propagate.
        packageInfo =
            resolver.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        var appName = resolver.getApplicationLabel(packageInfo)
        var appIcon = resolver.getApplicationIcon(packageName)

        return InstalledApp(appName.toString(), appIcon, packageName)
    }

    suspend fun getFinalLogFileList(packageName: String): MutableList<File> {
        return withContext(Dispatchers.IO) {
            var receiverPackage: String?

            if (packageName == appContext.packageName) {
                receiverPackage = null
            } else {
                receiverPackage = packageName
            }

            SupportBundleHelper.getLogFiles(appContext, receiverPackage)
        }
    }

    suspend fun getImageInformation(imageList: Set<Uri>): MutableList<Image> {
        return withContext(Dispatchers.IO) {
            val resolver = appContext.contentResolver
            val images = ArrayList<Image>()

            for (uri: Uri in imageList) {
                if (!isImageUri(uri)) {
                    AppLog.info(TAG, "Non-image file obtained. Skipping it")
                    continue
                }

                // URIs the resolver cannot query are skipped silently.
                val cursor = resolver.query(uri, null, null, null, null) ?: continue

                cursor.use {
                    val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    // Only the first row is read.
                    it.moveToFirst()
                    var name: String? = it.getString(nameIndex)
                    // A missing SIZE value is marked with -1 so the descriptor fallback below can
                    // fill it in.
                    var size: Long = it.getString(sizeIndex)?.toLong() ?: -1

                    if (name == null) {
                        name = uri.path
                        // Without a display name, the path after its first slash is used, so
                        // "/external/images/5" becomes "external/images/5".
                        val index = name!!.indexOf('/')

                        if (index != -1) {
                            name = name.substring(index + 1)
                        }
                    }

                    if (size == -1L) {
                        val fileDescriptor = resolver.openFileDescriptor(uri, "r")
                        // A descriptor that cannot be opened leaves the size at 0.
                        size = fileDescriptor?.use { fd -> fd.statSize } ?: 0
                    }
                    images.add(Image(name, uri, size))
                }
            }
            images
        }
    }

    fun getInstalledApps(): List<InstalledApp> {
        var preferences = MultiprocessPreferenceHelper.getPreferences(
            appContext,
            "android_resources"
        )
        var installedApps = mutableListOf<InstalledApp>()
        // A stored "a.b;c.d" yields {"a.b", "c.d"}. Entries are trimmed only when used, so " c.d"
        // and "c.d" remain separate set entries.
        var listedApps =
            preferences.getString("android_resource_list", "")
                .split(";").toMutableSet()

        // This app itself is always listed.
        var receiverPackage = appContext.packageName
        // Adding to the set keeps this package from appearing twice if it is already in the stored
        // list.
        listedApps.add(receiverPackage)

        // Unless the setup state is 2, only this app is listed.
        if (AndroidUtil.getMdmSetupState() != 2) {
            return listOf(getAppInfo(appContext.packageName))
        }

        for (listedApp: String in listedApps) {
            // Blank entries come from the empty default or from a trailing ";".
            if (TextUtils.isEmpty(listedApp)) continue
            if (XMAdapter.getInstance()
                    .isPackageInstalled(appContext, listedApp.trim())
            ) {
                try {
                    if (!CertificateValidator.isCertificateTrusted(
                            CitrixApplication.getApplication().getContext(),
                            listedApp.trim()
                        )
                    ) {
                        AppLog.error(
                            TAG,
                            "Ignoring $listedApp as its certificate is not trusted"
                        )
                        continue
                    }
                    // The trimmed name is passed here, as in the checks above.
                    installedApps.add(getAppInfo(listedApp.trim()))
                } catch (e: Exception) {
                    AppLog.error(
                        TAG,
                        "Exception when getting application info for : $listedApp"
                    )
                }
            }
        }
        AppLog.info(TAG, "Found ${installedApps.size} installed Acme applications")
        return installedApps
    }

    fun buildComposeData(packageName: String): ComposeData {
        val prefs = MultiprocessPreferenceHelper.getPreferences(
            appContext,
            "android_resources"
        )
        // The key is the package name followed by "desc", so "com.x.app" reads "com.x.appdesc".
        val savedDescription = prefs.getString(packageName + "desc", "")

        return ComposeData(
            getAppInfo(packageName),
            getStringResource(R.string.request_help_from_support),
            savedDescription,
            getStringResource(R.string.just_now),
            mutableListOf()
        )
    }

    fun getStringResource(id: Int): String {
        return appContext.getString(id)
    }

    fun sendFiles(fileList: List<File>) {
        SupportBundleHelper.attachFiles(appContext, fileList)
    }

    suspend fun saveInfo(composeData: ComposeData): Uri? {
        return withContext(Dispatchers.IO) {
            val prefs = MultiprocessPreferenceHelper.getPreferences(
                appContext,
                "android_resources"
            )
            val pkg = composeData.app.appPackage
            // Uses the same key that buildComposeData reads, so a saved description comes back the
            // next time the screen is composed for that package.
            prefs.putString(pkg + "desc", composeData.description)
        }
    }

}
