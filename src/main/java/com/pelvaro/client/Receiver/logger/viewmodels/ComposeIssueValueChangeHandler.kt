/*
 * Writes one edited field of the issue compose screen into the view model's compose data, picking
 * the field by matching viewType against ReportIssuePositions. It runs as a suspend function of a
 * scope and raises sendingLiveData while added images are resolved, then rechecks image sizes when
 * needed, refreshes send enablement and publishes on flags.
 */
package com.pelvaro.client.Receiver.logger.viewmodels

import android.net.Uri
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import kotlinx.coroutines.CoroutineScope

internal class ComposeIssueValueChangeHandler(
    private val viewType: Int,
    private val value: Any?,
    private val viewModel: ComposeIssueViewModel
) : suspend (CoroutineScope) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        // Subject and description edits leave this false, so they skip publishing.
        var shouldUpdateAttachmentState = false
        var shouldCheckImageSize = false
        if (viewType == ReportIssuePositions.SUBJECT.position) {
            if (value is String) viewModel.composeData.subject = value.trim()
        } else if (viewType == ReportIssuePositions.DESCRIPTION.position) {
            if (value is String) viewModel.composeData.description = value.trim()
        } else if (viewType == ReportIssuePositions.ISSUE_TIME.position) {
            if (value is String) {
                viewModel.composeData.issueTime = value
                shouldUpdateAttachmentState = true
            }
        } else if (viewType == ReportIssuePositions.IMAGE_LIST.position) {
            // A set adds the picked images, an index removes one
            if (value is MutableSet<*>) {
                viewModel.sendingLiveData.value = true
                // Unchecked cast: set elements are taken to be Uri.
                val uris = value as MutableSet<Uri>
                val resolvedImages = viewModel.dataSource.getImageInformation(uris)
                viewModel.composeData.imageList.addAll(resolvedImages)
                viewModel.sendingLiveData.value = false
            } else if (value is Int) {
                // An index outside the list makes removeAt throw.
                viewModel.composeData.imageList.removeAt(value)
            }
            shouldCheckImageSize = true
            shouldUpdateAttachmentState = true
        } else shouldUpdateAttachmentState = true

        // Sizes are checked before updateSendEnabled runs.
        if (shouldCheckImageSize) viewModel.checkImageSizes()
        viewModel.updateSendEnabled()
        if (shouldUpdateAttachmentState) viewModel.publishComposeData()
    }
}
