/*
 * Opens a system picker for local, openable files of any type and turns the picker's result into
 * the Uri array that a WebView file-upload ValueCallback takes. The caller supplies
 * launchFileChooser with its own launcher and request code. When the result comes back, the caller
 * passes the result code, the returned intent and the pending callback to handleFileChooserResult.
 */
package com.pelvaro.client.Receiver.ui.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import com.pelvaro.client.Receiver.common.AppLogger

class FileChooserHelper {
    private val logTag = "HandleIntentUtil"

    /**
     * A non-null callback gets exactly one onReceiveValue call. It receives a one-element array
     * from intent.data, one entry per clip item, or null when nothing was picked or the result is
     * not RESULT_OK. With a null callback nothing is reported.
     */
    fun handleFileChooserResult(resultCode: Int, intent: Intent?, filePathCallback: ValueCallback<Array<Uri?>?>?) {
        if (resultCode == Activity.RESULT_OK && filePathCallback != null) {
            // intent.data is checked before clipData, so a result that carries both is delivered
            // as a single selection.
            if (intent?.data != null) {
                AppLogger.log(logTag, "file upload data obtained, single file selected")
                val selectedFiles = arrayOf<Uri?>(intent.data)
                filePathCallback.onReceiveValue(selectedFiles)
            } else if (intent?.clipData != null && intent.clipData?.itemCount!! > 0) {
                val count = intent.clipData!!.itemCount
                AppLogger.log(logTag, "file upload data obtained, multiple file selected: $count")
                val selectedFiles: Array<Uri?> = Array(count) { index ->
                    intent.clipData!!.getItemAt(index).uri
                }
                filePathCallback.onReceiveValue(selectedFiles)
            } else {
                AppLogger.log(logTag, "file upload data obtained, no file selected")
                filePathCallback.onReceiveValue(null)
            }
        } else if (filePathCallback != null) {
            AppLogger.log(logTag, "file upload data obtained, result not valid: $resultCode")
            filePathCallback.onReceiveValue(null)
        }
    }

    @Throws(ActivityNotFoundException::class)
    fun launchFileChooser(requestCode: Int, startActivityForResult: (Intent, Int) -> Unit) {
        AppLogger.log(logTag, "launching intent to select files for upload")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE) // Ensure only openable files are shown
        intent.setType("*/*")
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, requestCode)
    }
}
