package com.pelvaro.hdx.client

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object LocationPermissionChecker {
  /**
   * Checks the location permissions of the given context.
   *
   * @param context The context.
   * @return true if neither fine nor coarse location permission is granted, false otherwise or when the context is null.
   */
  @JvmStatic
  fun isLocationPermissionDenied(context: Context?): Boolean {
    return if (context != null) {
      (
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
          PackageManager.PERMISSION_GRANTED &&
          ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
          ) !=
          PackageManager.PERMISSION_GRANTED
      )
    } else {
      // A null context reports false, the same as having at least one location permission.
      false
    }
  }
}
