/*
 * Binds one storyboard tile: a section image, title, description, author row, type label, sponsor
 * header and an attribution row. bind accepts only StoryboardItemWithImage or
 * NativeStoryboardAdItem and throws for any other type. From either one it takes the content item,
 * its group flag and a tile image, and the rest of the method works only on those.
 * bindSectionImage runs before the other steps because it sets the background and text colors. A
 * tap on the tile forwards the content item, converted with its group flag, to the action handler.
 */
package app.feed.item

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ads2.ImageManager
import app.ads2.SectionActions
import app.ads2.SectionLinkResolver
import app.android.util.getThemeDataValue
import app.android.util.isInDarkTheme
import app.android.util.setTextOrHide
import app.res3.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.Section

class StoryboardSectionItemViewHolder(
    parent: ViewGroup,
    section: Section,
    private val actionHandler: SectionActions
) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.storyboard_section_item, parent, false)) {
    /**
     * Kept from the last bind for the click handler; ad items always set it to false.
     */
    private var inGroup: Boolean = false
    private val image: FLMediaView = itemView.findViewById(R.id.image)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val description: TextView = itemView.findViewById(R.id.description)
    private val sponsorHeader: View = itemView.findViewById(R.id.sponsor_header)
    private val sponsorBrandName: TextView = sponsorHeader.findViewById(R.id.brand_name_text_view)
    private val sponsorImage: ImageView = sponsorHeader.findViewById(R.id.brand_image_view)
    private val sponsorPresentedBy: TextView = sponsorHeader.findViewById(R.id.sponsored_text_view)
    private val sponsorOpenView: View = sponsorHeader.findViewById(R.id.open_outlet)
    private val typeIndicatorContainer: View = itemView.findViewById(R.id.type_indicator)
    private val typeLabel: TextView = typeIndicatorContainer.findViewById(R.id.label)
    private val publisherDetailContainer: View = itemView.findViewById(R.id.publisher_detail_temp)
    private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(R.id.publisher_avatar_temp)
    private val curatedByLabel: TextView = publisherDetailContainer.findViewById(R.id.curated_by)
    private val curatorNameLabel: TextView = publisherDetailContainer.findViewById(R.id.curator_name)
    private val contentBackground: View = itemView.findViewById(R.id.text_content)
    private val overlayBinder = ItemActionBar2(itemView, actionHandler, true, true)
    /**
     * Built in overlay mode and told to hide its whole container when it empties the row, which
     * bind requests for sponsored items.
     */
    private val attributionBinder = AttributionBinder(section, itemView, actionHandler, true, true)
    /**
     * Set by each bind; a tap before the first bind would throw, since the property is lateinit.
     */
    private lateinit var contentItem: FeedItem

    init {
        itemView.setOnClickListener { v ->
            val item = contentItem.toValidItem(inGroup)
            if (item != null) {
                actionHandler.onItemClicked(item, v, "layout")
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val context = itemView.context
        val tileImage: Image?

        when (packageItem) {
            is StoryboardItemWithImage -> {
                contentItem = packageItem.item
                inGroup = packageItem.isInGroup
                tileImage = packageItem.image
            }

            is NativeStoryboardAdItem -> {
                contentItem = packageItem.refersToItem
                inGroup = false
                tileImage = packageItem.tileImage
            }

            else -> throw IllegalStateException("Invalid package type passed to StoryboardSectionItemViewHolder")
        }

        bindSectionImage(contentItem, context)
        title.text = contentItem.title
        // The description is shown only when the item has no caption text.
        if (!contentItem.captionText.isNullOrBlank()) {
            description.visibility = View.GONE
        } else {
            description.setTextOrHide(contentItem.description)
        }
        bindAuthorImage(contentItem, context)
        bindAuthorName(contentItem)
        overlayBinder.bind(contentItem)

        typeLabel.setTextOrHide(context.getText(R.string.storyboard_type_indicator))
        // Resolved on each bind and captured by the listener, so the publisher row opens the
        // current item's link.
        val sectionLink = SectionLinkResolver.getTransitionSectionLink(contentItem)
        publisherDetailContainer.setOnClickListener {
            actionHandler.openSubsection(sectionLink, "sectionLink")
        }

        if (contentItem.isSponsoredByBrand) {
            sponsorBrandName.setTextOrHide(contentItem.sponsoredBy)
            sponsorPresentedBy.setTextOrHide(context.getText(R.string.storyboard_sponsored_by))
            bindSponsorLogo(tileImage, contentItem)
            // Only a non-blank sponsor URL makes the header tappable and shows the open view. A
            // blank or missing URL hides the open view and also clears clickable, because
            // setOnClickListener leaves a view clickable even when given null.
            contentItem.sponsorUrl?.let { sponsorUrl ->
                if (!sponsorUrl.isBlank()) {
                    sponsorOpenView.visibility = View.VISIBLE
                    sponsorHeader.setOnClickListener {
                        actionHandler.openUrl(sponsorUrl)
                    }
                } else {
                    sponsorOpenView.visibility = View.GONE
                    sponsorHeader.setOnClickListener(null)
                    sponsorHeader.isClickable = false
                }
            } ?: run {
                sponsorOpenView.visibility = View.GONE
                sponsorHeader.setOnClickListener(null)
                sponsorHeader.isClickable = false
            }
            sponsorHeader.visibility = View.VISIBLE
            // Passing true makes the attribution binder empty its row and hide its container;
            // unsponsored tiles pass false and get the full attribution.
            attributionBinder.bind(contentItem, true)
        } else {
            sponsorHeader.visibility = View.GONE
            attributionBinder.bind(contentItem, false)
        }
    }
    /**
     * The logo comes from the package's tile image hint, not the section image. The light-mode
     * logo is used only when that image has no background color hint and the theme is not dark.
     * For example, a hinted tile in light theme still gets the dark-mode logo. With no URL the
     * logo view is hidden.
     */
    private fun bindSponsorLogo(tileImage: Image?, item: FeedItem) {
        val context = itemView.context
        val imageUrl = when {
            tileImage?.backgroundColorHint == null && !context.isInDarkTheme() -> item.sponsoredItemLogoImageUrlLightMode?.toString()
            else -> item.sponsoredItemLogoImageUrlDarkMode?.toString()
        }

        if (imageUrl != null) {
            sponsorImage.visibility = View.VISIBLE
            ImageManager.with(context)
                .load(imageUrl)
                .fitCenter()
                .into(sponsorImage)
        } else {
            sponsorImage.visibility = View.GONE
        }
    }

    /**
     * The avatar is hidden when the item has no author image, so no picture from an earlier item
     * stays visible.
     */
    private fun bindAuthorImage(item: FeedItem, context: Context) {
        val authorImage = item.authorImage
        if (authorImage == null) {
            publisherAvatar.visibility = View.GONE
        } else {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.with(context)
                .circleCrop()
                .placeholder(R.drawable.avatar_placeholder)
                .loadImage(authorImage)
                .into(publisherAvatar)
        }
    }

    /**
     * A missing or blank author name hides the whole publisher row, avatar included, even if
     * bindAuthorImage made the avatar visible.
     */
    private fun bindAuthorName(item: FeedItem) {
        val authorDisplayName = item.authorDisplayName
        if (authorDisplayName == null || authorDisplayName.isBlank()) {
            publisherDetailContainer.visibility = View.GONE
        } else {
            publisherDetailContainer.visibility = View.VISIBLE
            // A resource id of 0 sets no drawable, so an unverified author loses any seal left
            // from an earlier bind.
            val verifiedIcon = if (item.verifiedType != null) R.drawable.ic_common_sealcheck else 0
            curatorNameLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIcon, 0)
            curatorNameLabel.setTextOrHide(authorDisplayName)
        }
    }

    /**
     * Uses the tile image of the item's section, not the package's image, and either loads it or
     * clears the view.
     */
    private fun bindSectionImage(item: FeedItem, context: Context) {
        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            ImageManager.with(context)
                .loadImage(tileImage)
                .into(image)
        } else {
            image.clear()
        }

        val backgroundColorHint = tileImage?.backgroundColorHint
        // The image's color hint becomes the tile background unless the item's render hints prefer
        // a neutral background. For example, a hinted image with prefersNeutralBackgroundColor set
        // to true falls back to theme colors.
        val backgroundColor = if (backgroundColorHint != null) {
            if (item.getItemRenderHints()?.prefersNeutralBackgroundColor == true) {
                null // Use theme default
            } else {
                backgroundColorHint // Use image background color hint
            }
        } else {
            null // Use theme default
        }

        // On a hinted background every label is drawn white and the open view is tinted white.
        // Otherwise the labels take the primary theme text color, and both backgrounds take the
        // window background color.
        val defaultTextColor = if (backgroundColor == null) itemView.context.getThemeDataValue(R.attr.sbTextColorPrimary) else Color.WHITE
        curatedByLabel.setTextColor(defaultTextColor)
        sponsorPresentedBy.setTextColor(defaultTextColor)
        curatorNameLabel.setTextColor(defaultTextColor)
        description.setTextColor(defaultTextColor)
        sponsorBrandName.setTextColor(defaultTextColor)
        sponsorOpenView.backgroundTintList = ColorStateList.valueOf(
            if (backgroundColor == null) itemView.context.getThemeDataValue(R.attr.sbIconCheckBackgroundColor) else Color.WHITE
        )
        contentBackground.setBackgroundColor(backgroundColor ?: itemView.context.getThemeDataValue(R.attr.colorWindowBackground))
        sponsorHeader.setBackgroundColor(backgroundColor ?: itemView.context.getThemeDataValue(R.attr.colorWindowBackground))
    }
}
