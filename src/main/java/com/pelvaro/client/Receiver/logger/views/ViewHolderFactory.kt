/*
 * Turns a RecyclerView view type into the holder for one row of the report form. Each branch
 * inflates that row's layout, and rows that report taps or edits also get the screen's
 * ItemCallback. A view type matches only when it equals a ReportIssuePositions value, so the
 * adapter must give each row its position as its view type.
 */
package com.pelvaro.client.Receiver.logger.views

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import ui.list.AddImageViewHolder
import ui.list.DescriptionViewHolder
import ui.list.DividerViewHolder
import ui.list.ImageListViewHolder
import ui.list.InstalledAppViewHolder
import ui.list.SubjectViewHolder
import ui.list.TimeViewHolder

/**
 * Builds the holder of each row of the report form; the view type is the row's position value.
 */
object ViewHolderFactory {
    @JvmStatic
    fun create(parent: ViewGroup, viewType: Int, callback: ItemCallback): RecyclerView.ViewHolder {
        // Each inflate passes the parent with attachToRoot false, so the row gets the
        // RecyclerView's layout params and RecyclerView attaches it itself.
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // The app-name and image-list holders get no callback, so these rows cannot report
            // clicks or value changes to the screen.
            ReportIssuePositions.APP_NAME.position -> InstalledAppViewHolder(inflater.inflate(R.layout.app_list_item, parent, false))
            ReportIssuePositions.ISSUE_TIME.position -> TimeViewHolder(inflater.inflate(R.layout.report_time_item, parent, false), callback)
            ReportIssuePositions.SCREENSHOTS.position -> AddImageViewHolder(inflater.inflate(R.layout.report_add_image_item, parent, false), callback)
            ReportIssuePositions.SUBJECT.position -> SubjectViewHolder(inflater.inflate(R.layout.report_subject_item, parent, false), callback)
            ReportIssuePositions.DESCRIPTION.position -> DescriptionViewHolder(inflater.inflate(R.layout.report_description_item, parent, false), callback)
            ReportIssuePositions.LOG_SETTINGS.position -> DividerViewHolder(inflater.inflate(R.layout.report_divider_item, parent, false), callback)
            ReportIssuePositions.IMAGE_LIST.position -> ImageListViewHolder(inflater.inflate(R.layout.report_image_list_item, parent, false))
            else -> throw IllegalArgumentException("No report row for view type $viewType")
        }
    }
}
