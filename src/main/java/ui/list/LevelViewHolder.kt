/*
 * Shows one level choice as a radio button. A click on the row or on the button calls the callback
 * with this row's level, unless that level is already the selected one.
 */
package ui.list

import android.view.View
import android.widget.RadioButton
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

// This view holder is used to show available options of level selection
class LevelViewHolder(itemView: View, itemClickCallback: (Int) -> Unit) : BaseLevelViewHolder(itemView) {

    private val onLevelSelected = itemClickCallback
    private val radioButton: RadioButton = itemView.findViewById(R.id.txt_level)
    /**
     * This value and the level below are set by bind, which must run before any click so that the
     * callback receives the right level.
     */
    private var selected = false
    private var level = 0

    init {
        itemView.setOnClickListener { onItemViewClicked(it) }
        radioButton.setOnClickListener { onRadioClicked(it) }
    }

    private fun onItemViewClicked(view: View) {
        notifyLevelClicked()
    }

    private fun onRadioClicked(view: View) {
        notifyLevelClicked()
    }

    private fun notifyLevelClicked() {
        // Stops the current level from being reported again; e.g. when bound with level 2 and
        // selectedLevel 2, clicks do nothing.
        if(!selected) onLevelSelected(level)
    }

    override fun bind(txt: String, level: Int, selectedLevel: Int) {
        this.level = level
        radioButton.text = txt
        selected = level == selectedLevel
        radioButton.isChecked = selected
    }

}
