package ui.list

import android.view.View

// Placeholder entry in the level list; it binds no content
class PlaceholderViewHolder(view: View) : BaseLevelViewHolder(view) {

    /**
     * Placeholder rows ignore all bind arguments.
     */
    override fun bind(txt: String, level: Int, selectedLevel: Int) {
        // Do nothing here
    }
}
