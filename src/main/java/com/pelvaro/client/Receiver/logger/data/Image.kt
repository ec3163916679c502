/*
 * Describes one attached image by its name, Uri and Long size.
 */
package com.pelvaro.client.Receiver.logger.data

import android.net.Uri

data class Image(
    val name: String,
    val uri: Uri,
    val size: Long
)
