package ui.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView

// Base class for a view holder to show either available level options, or placeholder for them
abstract class BaseLevelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * selectedLevel is passed in so each row can decide whether it is the checked one.
     */
    abstract fun bind(txt: String, level: Int, selectedLevel: Int)
}
