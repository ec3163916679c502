/*
 * Identifies an app by name and package, with an optional icon that may be null.
 */
package com.pelvaro.client.Receiver.logger.data

import android.graphics.drawable.Drawable

data class InstalledApp(
    val appName: String,
    val icon: Drawable?,
    val appPackage: String
)
