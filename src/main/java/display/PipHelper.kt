/*
 * Drives the switch of a screen into picture-in-picture. enterPipMode runs the implementer's
 * prepareForPip, reports the view width, freezes the view into a 2:1 bitmap shown in the
 * implementer's ImageView, then passes 2:1 parameters to setPipParams. A flag stored in the
 * PipStatusFile preferences records whether some app is in the mode. confirmAndCallback reads that
 * flag to decide whether to ask the user before a callback proceeds, and it clears the flag and
 * broadcasts finish_pip_activity when the user agrees. checkPipPermission reads the
 * picture-in-picture app op and also stores the context that captureSnapshot later reads for
 * orientation.
 */
package display

import analytics.AnalyticsTracker
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Process
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

interface PipHelper {
    fun getView(): View

    fun prepareForPip()

    /**
     * Moves every task of this app whose base intent has the launcher category to the front, not
     * just the first one; tasks whose intent has no categories (null) are skipped.
     */
    fun moveLauncherTasksToFront(activityManager: ActivityManager) {
        val appTasks = activityManager.appTasks
        for (task in appTasks) {
            val baseIntent = task.taskInfo.baseIntent
            val categories = baseIntent.categories
            if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                task.moveToFront()
            }
        }
    }

    /**
     * Uses the same launcher-category test as moveLauncherTasksToFront but stops at the first
     * match; an app with no tasks gives false.
     */
    fun hasLauncherTask(activityManager: ActivityManager): Boolean {
        val appTasks = activityManager.appTasks
        for (task in appTasks) {
            val baseIntent = task.taskInfo.baseIntent
            val categories = baseIntent.categories
            if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                return true
            }
        }
        return false
    }

    fun logEvent(value: String) {
        AnalyticsTracker.getInstance().trackEvent("Picture_In_Picture", value)
    }

    fun getImageView(): ImageView

    fun getTopOffset(): Int

    fun enterPipMode() {
        AppLogger.warn("PictureInPictureHelper", "Entering picture in picture mode")
        // prepareForPip runs before the width is read, so any layout change it makes is seen by
        // both setPipWidth and the snapshot.
        prepareForPip()
        setPipWidth(getView().width)
        captureSnapshot(getView().width)
        // The 2:1 ratio matches the snapshot, whose height is half its width.
        val pipParams = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(2, 1))
            .build()
        setPipParams(pipParams)
    }

    /** Hands the parameters to the activity that enters the mode; a helper without one drops them. */
    fun setPipParams(params: PictureInPictureParams) {}

    /** Told the width of the view that the snapshot is cut from, before the snapshot is taken. */
    fun setPipWidth(width: Int) {}

    /** Puts the screen back into picture-in-picture (another app's window is already in it). */
    fun restoreState() {
        enterPipMode()
    }

    /** Reports the picture-in-picture window's state (for example "Web_App" on leaving it). */
    fun updateStatus(status: String) {
        logEvent(status)
    }

    fun captureSnapshot(visibleWidth: Int) {
        val drawTarget = getView()
        val preview = getImageView()
        drawTarget.isDrawingCacheEnabled = true
        // appContext is set only by checkPipPermission; until that runs, orientation is null and
        // the visible width is used.
        val orientation = PipUtils.appContext?.resources?.configuration?.orientation
        // In landscape the snapshot width follows the view height
        val width = if (orientation == 2) drawTarget.height else visibleWidth
        // The crop starts getTopOffset() pixels down; for example, a width of 1080 and an offset
        // of 100 take rows 100 to 639, so the offset plus half the width must fit inside the
        // cached bitmap or createBitmap throws.
        val bitmap = Bitmap.createBitmap(drawTarget.drawingCache, 0, getTopOffset(), width, width / 2)
        drawTarget.isDrawingCacheEnabled = false
        // Bringing the preview to the front lets the frozen image cover its sibling views.
        preview.bringToFront()
        preview.setImageBitmap(bitmap)
    }

    abstract class PipCallback {
        open fun onCancel() {}

        abstract fun onProceed()
    }

    companion object PipUtils {
        /** These helpers, as callers name them (PipHelper.helper). */
        val helper: PipUtils
            get() = this

        @JvmStatic
        fun isAnyAppInPipMode(context: Context): Boolean {
            // Defaults to false when the key has never been written; setAnyAppInPipMode writes the
            // same file and key.
            val preferences = MultiprocessPreferenceHelper.getPreferences(context, "PipStatusFile")
            return preferences.getBoolean("isAnyAppInPipMode", false)
        }

        var appContext: Context? = null
            private set

        fun checkPipPermission(context: Context): Boolean {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Stored as a side effect so that captureSnapshot can read the current orientation
            // later.
            appContext = context
            var granted = false
            // Below Android O the check is skipped, and false is returned with no analytics event.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android Q and later use unsafeCheckOpNoThrow in place of checkOpNoThrow; both
                // compare against MODE_ALLOWED, so ignored or default modes count as not granted.
                granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    appOps.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        Process.myUid(),
                        context.packageName
                    ) == AppOpsManager.MODE_ALLOWED
                } else {
                    appOps.checkOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        Process.myUid(),
                        context.packageName
                    ) == AppOpsManager.MODE_ALLOWED
                }
                if (!granted) {
                    AnalyticsTracker.getInstance().trackEvent("Picture_In_Picture", "Permission_Disabled")
                }
            }
            return granted
        }

        @JvmStatic
        fun setAnyAppInPipMode(context: Context, flag: Boolean) {
            AppLogger.warn("PictureInPictureHelper", "Setting is app in PiP Mode to $flag")
            val preferences = MultiprocessPreferenceHelper.getPreferences(context, "PipStatusFile")
            preferences.putBoolean("isAnyAppInPipMode", flag)
        }

        fun showConfirmDialog(context: Context, message: String, positive: android.content.DialogInterface.OnClickListener, negative: android.content.DialogInterface.OnClickListener) {
            val builder = android.app.AlertDialog.Builder(context)
            builder.setTitle(R.string.title)
                .setMessage(message)
                .setPositiveButton(R.string.positive, positive)
                .setNegativeButton(R.string.negative, negative)
                .setOnKeyListener { dialogInterface, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // The back key is consumed on both down and up, but the negative listener
                        // runs only once, on the up event, with a which value of 0.
                        if (event.action == KeyEvent.ACTION_UP) {
                            negative.onClick(dialogInterface, 0)
                        }
                        true
                    } else {
                        false
                    }
                }
            val dialog = builder.create()
            dialog.show()
        }

        @JvmStatic
        fun confirmAndCallback(context: Context, message: String, requireConfirm: Boolean, callback: PipCallback) {
            // The dialog appears only when confirmation is asked for and the stored flag says an
            // app is already in the mode; otherwise the callback proceeds at once.
            if (requireConfirm && isAnyAppInPipMode(context)) {
                showConfirmDialog(
                    context,
                    message,
                    { _, _ ->
                        setAnyAppInPipMode(context, false)
                        // The flag is cleared before the finish_pip_activity broadcast and before
                        // onProceed, so code reacting to either already reads false.
                        val destroyIntent = Intent("finish_pip_activity")
                        context.sendBroadcast(destroyIntent)
                        callback.onProceed()
                    },
                    { dialog, _ ->
                        callback.onCancel()
                        dialog.dismiss()
                    }
                )
            } else {
                callback.onProceed()
            }
        }
    }
}
