package crop

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import display.AppLogger

/**
 * Opens the device's crop screen on a captured photo; the cropped image is written to the output
 * uri and the result comes back to the activity under CROP_REQUEST_CODE.
 */
object CropLauncher {
    const val CROP_REQUEST_CODE = 203

    @JvmStatic
    fun startCrop(activity: Activity, source: Uri?, output: Uri?) {
        val intent = Intent("com.android.camera.action.CROP")
            .setDataAndType(source, "image/*")
            .putExtra("crop", "true")
            .putExtra("output", output)
            .putExtra("outputFormat", "JPEG")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            activity.startActivityForResult(intent, CROP_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            AppLogger.info("CropLauncher", "No crop screen on this device: $e")
        }
    }
}
