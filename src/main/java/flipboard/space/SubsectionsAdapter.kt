/*
 * Holds the subsection list, the selected index and the selection callback for the bar's
 * RecyclerView. setSubsections replaces all three together and rebinds every row. Clicks arrive
 * from the holders through onPositionSelected, which moves the selection and forwards the chosen
 * subsection to the callback.
 */
package flipboard.space

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.ValidSectionLink

/**
 * Backing data adapter for a RecyclerView that displays all subsections of a Topic.
 */
internal class SubsectionsAdapter : RecyclerView.Adapter<SubsectionViewHolder>() {
    /**
     * The value -1 means nothing is selected, which equals RecyclerView.NO_POSITION.
     */
    private var selectedPosition: Int = -1
    private var onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null
    val subsections = mutableListOf<ValidSectionLink>()
    private var showUnderline = true
    override fun getItemCount(): Int = subsections.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubsectionViewHolder {
        // Each holder reports its clicks back through onPositionSelected.
        val viewHolder = SubsectionViewHolder(parent, showUnderline, ::onPositionSelected)
        return viewHolder
    }

    override fun onBindViewHolder(holder: SubsectionViewHolder, position: Int) {
        val subsection = subsections[position]
        holder.bind(subsection, position == selectedPosition)
    }

    fun setSubsections(
        newSubsectionsList: List<ValidSectionLink>,
        startingPosition: Int,
        onSubsectionSelected: (ValidSectionLink) -> Unit
    ) {
        this.onSubsectionSelected = onSubsectionSelected
        selectedPosition = startingPosition
        subsections.clear()
        subsections.addAll(newSubsectionsList)
        notifyDataSetChanged()
    }

    fun setShowUnderline(showUnderline: Boolean) {
        this.showUnderline = showUnderline
        notifyDataSetChanged()
    }

    private fun onPositionSelected(position: Int) {
        // Tapping the row that is already selected neither rebinds anything nor invokes the
        // callback.
        if (selectedPosition == position) {
            return
        }

        val previous = selectedPosition
        selectedPosition = position
        // Only the old row is rebound, because the tapped holder already updated its own look
        // before calling here. For example, moving the selection from 2 to 5 rebinds row 2 as
        // unselected.
        if (previous != RecyclerView.NO_POSITION) {
            notifyItemChanged(previous)
        }

        val subsection = subsections[position]
        onSubsectionSelected?.invoke(subsection)
    }
}
