/*
 * Lays out the issue-report form as a RecyclerView with one row per ReportIssuePositions entry,
 * using each entry's position value as that row's view type. ViewHolderFactory creates the holder
 * for each type, and onBindViewHolder fills it from the shared ComposeData: app, time, screenshot
 * label, subject, description, divider and a nested image list. The same ItemCallback is passed
 * both to the factory and to the nested ImageListAdapter.
 */
package reportissue

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.data.ComposeData
import com.pelvaro.client.Receiver.logger.views.ItemCallback
import com.pelvaro.client.Receiver.logger.views.ViewHolderFactory
import com.pelvaro.client.Receiver.repository.android.CitrixApplication

import ui.list.AddImageViewHolder
import ui.list.DescriptionViewHolder
import ui.list.DividerViewHolder
import ui.list.ImageListViewHolder
import ui.list.InstalledAppViewHolder
import ui.list.SubjectViewHolder
import ui.list.TimeViewHolder

class IssueReportAdapter(
    private val issueData: ComposeData,
    private val callback: ItemCallback
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val positions = mutableListOf<Int>()

    init {
        // Row count and view types follow the enum's declaration order, so a new enum entry adds a
        // row.
        ReportIssuePositions.values().forEach { positions.add(it.position) }
    }

    fun getCallback(): ItemCallback {
        return callback
    }

    /**
     * Chooses the screenshot text by count: 0 gives the add prompt, 1 the single form, and 3
     * formats the plural string with "3".
     */
    private fun screenshotLabel(count: Int) =
        when (count) {
            0 -> CitrixApplication.getApplication().getString(R.string.add_screenshot)
            1 -> CitrixApplication.getApplication().getString(R.string.onescreenshot)
            else -> CitrixApplication.getApplication().getString(R.string.multiplescreenshots, count.toString())
        }


    override fun getItemCount(): Int {
        return positions.size
    }

    override fun getItemViewType(position: Int): Int {
        return positions[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding keys on the adapter position while view types use positions[position], so the
        // two agree only when each entry's position value equals its index; each cast relies on
        // ViewHolderFactory returning the matching holder.
        when (position) {
            ReportIssuePositions.APP_NAME.position -> {
                val appHolder = holder as InstalledAppViewHolder
                appHolder.iconView.setImageDrawable(issueData.app.icon)
                appHolder.nameView.text = issueData.app.appName
            }

            ReportIssuePositions.ISSUE_TIME.position -> {
                val timeHolder = holder as TimeViewHolder
                timeHolder.timeView.text = issueData.issueTime
            }

            ReportIssuePositions.SCREENSHOTS.position -> {
                val addImagePart = holder as AddImageViewHolder
                addImagePart.addImageView.text = screenshotLabel(issueData.imageList.size)
            }

            ReportIssuePositions.SUBJECT.position -> {
                val subjectPart = holder as SubjectViewHolder
                subjectPart.subjectView.setText(issueData.subject)
            }

            ReportIssuePositions.DESCRIPTION.position -> {
                val descriptionHolder = holder as DescriptionViewHolder
                descriptionHolder.descriptionView.setText(issueData.description)
            }

            ReportIssuePositions.LOG_SETTINGS.position -> {
                val dividerHolder = holder as DividerViewHolder
                // The divider is hidden when no images are attached, so it appears only when the
                // image list has rows.
                dividerHolder.dividerView.visibility = if (issueData.imageList.isEmpty()) View.GONE else View.VISIBLE
            }

            ReportIssuePositions.IMAGE_LIST.position -> {
                val part = holder as ImageListViewHolder
                // A fresh layout manager and ImageListAdapter are set on each bind, so the nested
                // list shows the current imageList.
                val layoutManager = LinearLayoutManager(CitrixApplication.getAppContext())
                val recyclerView = part.imageList
                recyclerView.layoutManager = layoutManager
                recyclerView.adapter = ImageListAdapter(issueData.imageList, getCallback())
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolderFactory.create(parent, viewType, callback)
    }
}
