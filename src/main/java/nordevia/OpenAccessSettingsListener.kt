/*
 * Opens the system screen for granting this app all-files access, addressed by a package URI built
 * from its package name. The screen is started for a result, so the activity gets the outcome
 * under requestCode.
 */
package nordevia

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity

class OpenAccessSettingsListener(
    private val activity: AppCompatActivity,
    private val requestCode: Int
) : DialogInterface.OnClickListener {
    // listener to open settings for file access
    override fun onClick(dialog: DialogInterface, which: Int) {
        val intent = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${activity.applicationContext.packageName}")
        )
        activity.startActivityForResult(intent, requestCode)
    }
}
