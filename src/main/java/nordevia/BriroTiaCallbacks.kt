/*
 * Declares the scan contract: permission and activity results arrive together with a ScanSession,
 * the cropped items are exposed as a list, and a ScanListener can be registered.
 */
package nordevia

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import scancallbacks.ScanListener
import scancallbacks.ScanSession

interface BriroTiaCallbacks {
    // callbacks for scan events and permissions
    fun onPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray, activity: AppCompatActivity, session: ScanSession)

    fun release()

    /** Drops every scanned item, in memory and on disk. */
    fun clearAll(activity: AppCompatActivity)

    fun start(activity: AppCompatActivity)
    /**
     * FormatChoiceListener passes this list into the PDF or JPEG conversion.
     */
    val croppedItems: List<BriroTiaItem>
    fun setListener(listener: ScanListener)

    fun tryHandleRequest(requestCode: Int, activity: AppCompatActivity): Boolean

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: AppCompatActivity, session: ScanSession)

    /**
     * Unlike start, begin also takes the ScanSession.
     */
    fun begin(activity: AppCompatActivity, session: ScanSession)

    fun requestStoragePermission(activity: AppCompatActivity)

    fun showProgress(show: Boolean, activity: AppCompatActivity)}
