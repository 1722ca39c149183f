/*
 * Inflates a group header row and fills it from a GroupHeaderItem with a title, a subtitle and an
 * opt-out control. The subtitle comes either from a default string resource or from the item
 * itself. The opt-out click listener is set once in init but reads whichever item the latest bind
 * stored, so bind must run before any click.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.SectionActions
import app.android.util.setTextOrHide
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import flipboard.service.Section

class GroupHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) :
    ItemViewHolder(LayoutInflater.from(parent.context).inflate(StringIds.package_group_header, parent, false)) {

    private val titleView = itemView.findViewById<TextView>(IdRes.package_group_header_title)
    private val subtitleView = itemView.findViewById<TextView>(IdRes.package_group_header_subtitle)
    private val optOutView = itemView.findViewById<View>(IdRes.package_group_header_opt_out)

    /**
     * Set by bind; a click that arrives before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var groupHeaderItem: GroupHeaderItem

    init {
        optOutView.setOnClickListener {
            actionHandler.onOptOutClicked(groupHeaderItem.item)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Passing any other PackageItem subtype fails here with a ClassCastException.
        val headerItem = packageItem as GroupHeaderItem
        this.groupHeaderItem = headerItem
        titleView.text = headerItem.title
        // When useDefaultSubtitle is set, the item's own subtitle is ignored even if present.
        val subtitle = if (headerItem.useDefaultSubtitle) itemView.context.getString(StringRes.group_header_default_subtitle) else headerItem.subtitle
        subtitleView.setTextOrHide(subtitle)
        // Opt-out appears only when both a title and an opt-out section link exist; either being
        // null hides it.
        optOutView.visibility = if (headerItem.title != null && headerItem.item.legacyItem.optOutSectionLink != null) View.VISIBLE else View.GONE
    }

}
