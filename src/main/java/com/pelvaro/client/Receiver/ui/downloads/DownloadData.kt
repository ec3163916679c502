/*
 * Bundles one download's URL, MIME type, user agent, disposition and size.
 */
package com.pelvaro.client.Receiver.ui.downloads

data class DownloadData(
    val url: String?,
    val mimeType: String?,
    val userAgent: String?,
    val contentDisposition: String?,
    val contentLength: Long
)
