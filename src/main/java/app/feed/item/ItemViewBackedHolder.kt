/*
 * Inflates the given layout, binds each row's single item into its ItemView root, and keeps the
 * row so that the click listener set at creation reports the item bound last. If the layout root
 * is not an ItemView, bind throws.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.ViewGroup
import app.ads2.SectionActions
import flipboard.gui.section.item.ItemView
import flipboard.service.Section

/** A feed row holder whose layout root is an [ItemView] showing the row's single item. */
abstract class ItemViewBackedHolder(
    parent: ViewGroup,
    layoutId: Int,
    private val actionHandler: SectionActions
) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {

    private var row: PackageItemHolder<*>? = null

    init {
        itemView.setOnClickListener { view -> row?.let { actionHandler.onItemClicked(it.item, view, "layout") } }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val itemRow = packageItem as PackageItemHolder<*>
        row = itemRow
        (itemView as ItemView).bind(section, section, itemRow.item.legacyItem)
    }
}
