/*
 * Holds a draft about one app: its subject, description and issue time, which can be edited, and a
 * list of attached images that can change.
 */
package com.pelvaro.client.Receiver.logger.data

data class ComposeData(
    val app:InstalledApp,
    var subject: String,
    var description: String,
    var issueTime:String,
    val imageList: MutableList<Image>,
)
