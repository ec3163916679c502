package app.security

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import org.koin.core.KoinComponent

/**
 * 权限说明及引导跳转应用设置逻辑封装。
 * 当需要在合适场景提示用户为何需要某权限，并提供跳转到系统应用设置页的入口。
 *
 * 特点：
 *  - 通过 shouldShowRequestPermissionRationale 辅助展示解释逻辑（此处未直接使用）。
 *  - 仅针对写外部存储权限(常量 writeExternalStorage)显示设置引导弹窗。
 */
class PermissionRationale : KoinComponent {

    /**
     * 权限请求码
     */
    val REQUEST_CODE = 1001

    /**
     * 权限常量：写外部存储
     */
    val writeExternalStorage = "writeExternalStorage"

    /**
     * 判断是否已经拥有某权限。
     * @param activity 当前 Activity
     * @param permissionName 权限名称
     * @return 是否已授权
     */
    fun hasPermission(activity: Activity, permissionName: String): Boolean {
        // Compares against PERMISSION_GRANTED, so a denied result or any other value yields false.
        return ContextCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 判断是否应向用户显示权限解释（Android 系统逻辑）。
     * @param activity 当前 Activity
     * @param permission 权限字符串
     * @return 是否需要展示 rationale
     */
    fun shouldShowRationale(activity: Activity, permission: String): Boolean {
        // This is false both before the first request and after the user chose never to ask again,
        // so it alone cannot tell those apart.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    /**
     * 展示设置引导弹窗（仅当 permission 为 writeExternalStorage 时）。
     * 允许用户跳转系统应用详情页手动开启权限。
     * @param activity 当前 Activity
     * @param permission 权限
     * @param titleResId 标题资源 ID
     * @param messageResId 消息资源 ID
     */
    fun showSettingsDialog(
            activity: Activity,
            permission: String,
            titleResId: Int,
            messageResId: Int
    ) {
        // Read once outside the click listener so the settings URI targets this app's own package.
        val packageName: String = activity.packageName
              // Compared with the literal "writeExternalStorage", not an Android permission
              // string; any other value shows nothing and the call is a no-op.
              if (permission == writeExternalStorage) {
                  val builder = AlertDialog.Builder(activity)
                  builder.setTitle(titleResId)
                  builder.setMessage(messageResId)
                  builder.setPositiveButton(
                          activity.getString(R.string.settings_redirect_positive_btn_text)
                  ) { dialog, which  ->
                      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                      // "package:<name>" is the data form ACTION_APPLICATION_DETAILS_SETTINGS
                      // expects to open this app's details page.
                      val uri = Uri.fromParts("package", packageName, null)
                      intent.data = uri
                      activity.startActivity(intent)
                      dialog.dismiss()
                  }
                  builder.setNegativeButton(
                          activity.getString(R.string.settings_redirect_negative_btn_text)
                  ) { dialog, which  -> dialog.dismiss() }
                  val dialog = builder.create()
                  // Touching outside does not close it; the user must pick one of the two buttons.
                  dialog.setCanceledOnTouchOutside(false)
                  dialog.show()
              }
    }
}
