/*
 * Shows the cover card of a storyboard carousel: image, title, publisher, item type label and an
 * overflow menu. init inflates the layout and finds each child view once. bind then fills those
 * views from the item and sets click listeners: the publisher name and curated-by text both open
 * the author's section, and the overflow button opens the item menu with flip, share and mute
 * allowed.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.android.util.setTextOrHide as setTextOrGone
import androidx.constraintlayout.widget.ConstraintLayout
import app.ads2.ImageManager as ImageLoader
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionLauncher
import app.ads2.SectionLinkResolver
import flipboard.gui.section.showItemOverflowMenu
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import res.R

/**
 * Cover item of a storyboard carousel showing the image, title, publisher and an overflow menu.
 */
class StoryboardCoverItemView(context: Context) : ConstraintLayout(context), ItemView {
    /**
     * Set by bind; getItem throws UninitializedPropertyAccessException before a successful bind.
     */
    private lateinit var feedItem: FeedItem
    private val imageView: FLMediaView
    private val titleTextView: TextView
    private val curatedByTextView: TextView
    private val publisherNameTextView: TextView
    private val overflowView: View
    private val headerDetailContainer: View
    private val itemTypeTextView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.storyboard_cover_item, this)
        imageView = findViewById(R.id.cover_item_image)
        titleTextView = findViewById(R.id.cover_item_title)
        curatedByTextView = findViewById(R.id.cover_curated_by_text)
        publisherNameTextView = findViewById(R.id.cover_publisher_name)
        overflowView = findViewById(R.id.cover_item_action_bar_overflow)
        headerDetailContainer = findViewById(R.id.cover_header_detail_container)
        // Looked up inside the header container, not from the root layout.
        itemTypeTextView = headerDetailContainer.findViewById(R.id.cover_item_type)
    }

    private fun openAuthorSection(authorSectionLink: ValidSectionLink) {
        SectionLauncher.fromLink(authorSectionLink).open(context, "sectionLink")
    }

    override fun getItem(): FeedItem = feedItem

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        // Both a section and an item are required; otherwise nothing is bound.
        if (section == null) return
        if (item == null) return
        feedItem = item

        // The image comes from the item's section tile; without one the image view is set to GONE.
        val image = item.section?.tileImage
        if (image != null) {
            ImageLoader.with(context).load(image).into(imageView)
        } else {
            imageView.visibility = View.GONE
        }
        titleTextView.text = item.title

        // Resolved once per bind and captured by both author click listeners.
        val authorSectionLink = SectionLinkResolver.getAuthorSectionLink(item)
        // Show a badge after the publisher name for verified authors
        val verifiedBadge = if (item.verifiedType != null) R.drawable.ic_verified_badge else 0
        publisherNameTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedBadge, 0)
        setTextOrGone(publisherNameTextView, item.authorDisplayName)
        setTextOrGone(itemTypeTextView, context.getText(R.string.storyboard_cover_item_type))

        publisherNameTextView.setOnClickListener { openAuthorSection(authorSectionLink) }
        curatedByTextView.setOnClickListener { openAuthorSection(authorSectionLink) }
        overflowView.setOnClickListener {
            // The context cast throws ClassCastException unless the view lives in a
            // FlipboardActivity; view is this item view itself.
            showItemOverflowMenu(
                context as FlipboardActivity,
                view,
                item,
                section,
                allowFlip = true,
                allowShare = true,
                allowMute = true
            )
        }
    }

    /**
     * Does nothing; this view ignores action click listeners.
     */
    override fun setActionClickListener(itemPart: Int, onClickListener: OnClickListener) {}

    override fun canScroll(y: Int) = false

    override fun getView() = this

    override fun isEmpty(): Boolean {
        return false
    }
}
