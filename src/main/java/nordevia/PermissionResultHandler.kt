/*
 * Contract for forwarding an activity's result and permission callbacks together with the
 * activity, plus attach and detach; BriroTiaHolder stores one as its instance.
 */
package nordevia

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

interface PermissionResultHandler {
    // handles permission/activity results for rapid scan
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: AppCompatActivity)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray, activity: AppCompatActivity)

    fun attach(activity: AppCompatActivity)
    fun detach()
}
