/*
 * Renders a section link card with a cover image, a title, an optional author avatar and name,
 * attribution and an action bar. The attribution binder and action bar are built once per holder;
 * bind rebinds them and the views for each SectionLinkItemModel and stores the model for the click
 * handler. Tapping the row reports the model's feed item to the action handler with the "layout"
 * origin.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.android.util.setTextOrHide
import app.ads2.ImageManager
import app.ads2.SectionActions
import app.res.R
import flipboard.gui.FLMediaView
import flipboard.service.Section

class SectionItemViewHolder(
        section: Section,
        parent: ViewGroup,
        private val actionHandler: SectionActions)
    : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_section, parent, false)) {
    private val image = itemView.findViewById<FLMediaView>(R.id.package_item_section_image)
    private val titleView = itemView.findViewById<TextView>(R.id.package_item_section_title)
    private val avatarView = itemView.findViewById<FLMediaView>(R.id.package_item_section_avatar)
    private val authorView = itemView.findViewById<TextView>(R.id.package_item_section_author)
    private val attributionBinder = AttributionBinder(section, itemView, actionHandler, false)
    private val actionBar: ItemActionBar2 = ItemActionBar2(itemView, actionHandler, true, false)

    /**
     * Set in bind; a click before the first bind throws because onItemClick reads it.
     */
    private lateinit var sectionItem: SectionLinkItemModel

    init {
        itemView.setOnClickListener(::onItemClick)
    }

    private fun onItemClick(view: View) {
        actionHandler.onItemClicked(sectionItem.item, itemView, "layout")
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Items of any other type throw ClassCastException.
        sectionItem = packageItem as SectionLinkItemModel
        actionBar.bind(sectionItem)
        attributionBinder.bind(sectionItem.item.legacyItem, sectionItem.isInGroup)

        val context = itemView.context
        ImageManager.with(context)
                .load(sectionItem.image)
                .into(image)
        titleView.text = sectionItem.title
        // When an author image exists, the avatar is shown with a placeholder while it loads. When
        // it is null, the avatar is hidden so a reused row does not keep the previous author's
        // picture.
        sectionItem.authorImage?.also{
            avatarView.visibility = View.VISIBLE
            ImageManager.with(context)
                    .asDrawable()
                    .placeholder(R.drawable.avatar_placeholder)
                    .load(it)
                    .into(avatarView)
        }?: run{
            avatarView.visibility = View.GONE
        }
        authorView.setTextOrHide(sectionItem.authorName)
    }
}
