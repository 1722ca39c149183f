/*
 * Shows one subsection title in the bar, colouring it and toggling its underline according to
 * selection. A tap marks the holder selected at once and reports its adapter position to the
 * callback supplied by SubsectionsAdapter, which then refreshes the previously selected row.
 */
package flipboard.space

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.ValidSectionLink
import res.R
import app.android.util.getThemeDataValue

/**
 * Inflate and manage a single subsection view, specifically for display in a Topic’s subsections bar
 * [RecyclerView].
 */
internal class SubsectionViewHolder(
    parent: ViewGroup,
    private val showUnderline: Boolean,
    onPositionSelected: (Int) -> Unit
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.topic_space_subsections_bar_item, parent, false)
) {
    /**
     * Both colours are resolved from theme attributes once per holder, not on every bind.
     */
    private val selectedColor = getThemeDataValue(itemView.context, R.attr.selectedTextColor)
    private val unselectedColor = getThemeDataValue(itemView.context, R.attr.unselectedTextColor)
    private val titleView = itemView.findViewById<TextView>(R.id.topic_space_subsections_bar_title_text)
    private val underlineView = itemView.findViewById<View>(R.id.topic_space_subsections_bar_title_underline)

    private fun updateSelection(selected: Boolean) {
        titleView.setTextColor(if (selected) selectedColor else unselectedColor)
        // showUnderline is fixed when the holder is created. INVISIBLE keeps the underline's space
        // in the layout whether the title is selected or not.
        underlineView.visibility =
            if (showUnderline && selected) View.VISIBLE else View.INVISIBLE
    }

    init {
        titleView.setOnClickListener {
            val position = adapterPosition
            // A holder that is being removed or not yet laid out reports NO_POSITION, and taps on
            // it are ignored.
            if (position != RecyclerView.NO_POSITION) {
                updateSelection(true)
                onPositionSelected(position)
            }
        }
    }

    fun bind(subsection: ValidSectionLink, selected: Boolean) {
        updateSelection(selected)
        titleView.text = subsection.title
    }
}
