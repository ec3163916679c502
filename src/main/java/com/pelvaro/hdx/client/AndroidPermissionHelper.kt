/*
 * Checks, requests and follows up on Android runtime permissions for the microphone, camera and
 * location. Checks go through ContextCompat, and each request carries a request code chosen by
 * permission. showRedirectToPermissionSettingsDialog offers to open this app's page in system
 * settings. Opening settings sets the matching helper's isReturnedFromSettingsScreen flag, while
 * declining calls one of ReceiverViewActivity's proceed methods with 0.
 */
package com.pelvaro.hdx.client

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.module.vd.MultiMedia.CameraPermissionHelper
import com.pelvaro.client.module.vd.audio.MicrophonePermissionHelper
import com.pelvaro.client.module.vd.sens.LocationPermissionHelper
import com.pelvaro.hdx.client.gui.DisplayUtils
import com.pelvaro.hdx.client.gui.ReceiverViewActivity

object AndroidPermissionHelper {
  /**
   * Distinct codes let the permission result callback tell requests apart; microphone and camera
   * have their own, and every other permission is sent with locationRequestCode.
   */
  const val microphoneRequestCode = 1001
  const val locationRequestCode = 1002
  const val otherRequestCode = 1003
  const val cameraRequestCode = 1004

  @JvmStatic
  fun isMicrophonePermissionGranted(activity: Activity): Boolean =
    areAllPermissionsGranted(
      activity,
      arrayOf(Manifest.permission.RECORD_AUDIO),
    )

  @JvmStatic
  fun isCameraPermissionGranted(activity: Activity): Boolean =
    areAllPermissionsGranted(
      activity,
      arrayOf(Manifest.permission.CAMERA),
    )

  @JvmStatic
  fun isLocationPermissionGranted(activity: Activity): Boolean =
    areAllPermissionsGranted(
      activity,
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
    )

  /**
   * Each public caller passes a one-element array, so the result is whether that single permission
   * is granted.
   */
  private fun areAllPermissionsGranted(
    activity: Activity,
    permissions: Array<String>,
  ): Boolean {
    // The result reflects the last permission checked; an empty array yields false
    var granted = false
    for (permission in permissions) {
      granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }
    return granted
  }

  /**
   * The call returns true when the system suggests explaining the permission before asking again.
   */
  @JvmStatic
  fun shouldShowPermissionRationale(
    activity: Activity,
    permission: String,
  ): Boolean {
    return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
  }

  @JvmStatic
  fun requestPermission(
    activity: Activity,
    permission: String?,
  ) {
    // String?.equals is null-safe: a null permission matches neither constant, so it takes the
    // location path, like any string other than RECORD_AUDIO or CAMERA.
    if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
      activity.requestPermissions(arrayOf(permission), microphoneRequestCode)
    } else if (permission.equals(Manifest.permission.CAMERA)) {
      activity.requestPermissions(arrayOf(permission), cameraRequestCode)
    } else {
      DisplayUtils.checkLocationPermission(
        activity,
        locationRequestCode,
      )
    }
  }

  /**
   * These are labels matched by showRedirectToPermissionSettingsDialog, not Manifest permission
   * names, so passing Manifest.permission.CAMERA there matches no branch and shows nothing.
   */
  val microphoneKey = "Microphone"
  val locationKey = "Location"
  val cameraKey = "Camera"

  @JvmStatic
  fun showRedirectToPermissionSettingsDialog(
    activity: Activity,
    permission: String,
  ) {
    // The package name is read up front so each positive-button lambda can build the Uri that
    // ACTION_APPLICATION_DETAILS_SETTINGS needs: com.example.app gives package:com.example.app.
    val packageName = activity.packageName
    // A key that matches none of the three branches returns without a dialog.
    if (permission == microphoneKey) {
      // The dialog keeps AlertDialogHelper's default isCancelable = false, so the user can leave
      // it only through one of its two buttons.
      val title =
        activity.getString(R.string.microphone_settings_redirect_title)
      val message =
        activity.getString(R.string.microphone_settings_redirect_message)
      // The positive button opens settings and sets MicrophonePermissionHelper's flag so code
      // reading it knows settings were opened. The negative button calls proceedAudioConfig(0),
      // and its cast throws ClassCastException unless the activity is a ReceiverViewActivity.
      val positiveText = activity.getString(R.string.settings_redirect_positive_btn_text)
      val negativeText = activity.getString(R.string.settings_redirect_negative_btn_text)

      // Notify user about redirect to settings screen for audio permission
      AlertDialogHelper.showAlertDialog(
        activity,
        title,
        message,
        positiveText,
        negativeText,
        positiveBtnClickListener = {
          val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
          val uri = Uri.fromParts("package", packageName, null)
          intent.data = uri
          activity.startActivity(intent)
          MicrophonePermissionHelper.isReturnedFromSettingsScreen = true
        },
        negativeBtnClickListener = {
          (activity as ReceiverViewActivity).proceedAudioConfig(0)
        },
      )
    } else if (permission == cameraKey) {
      // This branch follows the microphone flow, with CameraPermissionHelper's flag on positive
      // and proceedWebcamConfig(0) on negative.
      val title = activity.getString(R.string.camera_settings_redirect_title)
      val message =
        activity.getString(R.string.camera_settings_redirect_message)
      val positiveText = activity.getString(R.string.settings_redirect_positive_btn_text)
      val negativeText = activity.getString(R.string.settings_redirect_negative_btn_text)

      // Notify user about redirect to settings screen for camera permission
      AlertDialogHelper.showAlertDialog(
        activity,
        title,
        message,
        positiveText,
        negativeText,
        positiveBtnClickListener = {
          val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
          val uri = Uri.fromParts("package", packageName, null)
          intent.data = uri
          activity.startActivity(intent)
          CameraPermissionHelper.isReturnedFromSettingsScreen = true
        },
        negativeBtnClickListener = {
          (activity as ReceiverViewActivity).proceedWebcamConfig(0)
        },
      )
    } else if (permission == locationKey) {
      // This branch follows the same flow for location, setting LocationPermissionHelper's flag or
      // calling proceedLocationConfig(0).
      val title =
        activity.getString(R.string.location_cst_title)
      val message =
        activity.getString(R.string.location_settings_redirect_message)
      val positiveText = activity.getString(R.string.settings_redirect_positive_btn_text)
      val negativeText = activity.getString(R.string.settings_redirect_negative_btn_text)

      // Notify user about redirect to settings screen for location permission
      AlertDialogHelper.showAlertDialog(
        activity,
        title,
        message,
        positiveText,
        negativeText,
        positiveBtnClickListener = {
          val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
          val uri = Uri.fromParts("package", packageName, null)
          intent.data = uri
          activity.startActivity(intent)
          LocationPermissionHelper.isReturnedFromSettingsScreen = true
        },
        negativeBtnClickListener = {
          (activity as ReceiverViewActivity).proceedLocationConfig(0)
        },
      )
    }
  }
}
