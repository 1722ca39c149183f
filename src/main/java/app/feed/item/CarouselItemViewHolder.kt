/*
 * Binds a recycled carousel tile to either a section-link item or a plain feed item. Both public
 * bind methods resolve a content section and labels, then hand off to the private bind, which
 * sizes the tile, loads images and sets the type, title, byline and the follow or view button. The
 * bound feedItem carries a commentary observer that refreshes the follower count. Bind moves that
 * observer to the new item, and the attach listener adds or removes it as the view enters or
 * leaves the window. contentType is kept on the holder because updateFollowerMetric, which the
 * observer also calls, uses it to decide whether to show followers.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImageManager
import app.ads2.SectionActions
import app.ads2.prependSmallHash
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionCoverUtil
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.R
import app.android.util.MessageFormatter
import app.android.util.setTextOrHide
import java.util.Locale

/**
 * mSection is the section hosting the carousel; its remoteId becomes the follow button's feed id.
 */
class CarouselItemViewHolder constructor(
        itemView: View,
        private var mSection: Section,
        private val isFlipMode: Boolean)
    : RecyclerView.ViewHolder(itemView) {

    private val mediaView: FLMediaView = itemView.findViewById(R.id.franchise_carousel_item_tile_image)
    private val typeIndicatorImage: ImageView = itemView.findViewById(R.id.franchise_carousel_item_type_indicator_image)
    private val typeText: TextView = itemView.findViewById(R.id.franchise_carousel_item_type)
    private val titleText: TextView = itemView.findViewById(R.id.franchise_carousel_item_title)

    private val authorAvatar: FLMediaView = itemView.findViewById(R.id.franchise_carousel_item_author_avatar)
    private val bylineText: TextView = itemView.findViewById(R.id.franchise_carousel_item_author_byline)
    private val metricText: TextView = itemView.findViewById(R.id.franchise_carousel_item_metric_text)
    private val followButton: FollowButton = itemView.findViewById(R.id.franchise_carousel_item_follow_button)
    private val viewButton: TextView = itemView.findViewById(R.id.franchise_carousel_item_view_button)

    private var feedItem: FeedItem? = null
    private var contentType: String? = null
    /**
     * Kept as one instance so removeObserver receives the same object that addObserver was given.
     */
    private val commentaryObserver: FeedItem.CommentaryChangedObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            updateFollowerMetric(item)
        }
    }

    init {
        // A recycled tile re-registers when it comes back on screen and unregisters when detached,
        // so off-screen tiles stop reacting to commentary changes.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                feedItem?.addObserver(commentaryObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                feedItem?.removeObserver(commentaryObserver)
            }
        })
    }

    private fun bind(item: FeedItem, fromSection: Section, title: String, contentSection: Section?, contentType: String?,
                      onViewButtonClickListener: (() -> Unit)? = null, metricLabel: String?, image: Image? = null, validImage: ValidImage? = null,
                      isSquare: Boolean, from: String?, onImageClickListener: () -> Unit) {
        // Unregister from the previous item first, or that item would keep writing its follower
        // count into this reused tile.
        feedItem?.removeObserver(commentaryObserver)
        feedItem = item
        feedItem?.addObserver(commentaryObserver)
        // Stored before updateFollowerMetric runs further down, which reads it.
        this.contentType = contentType

        // Square tiles show a 1:1 image, regular tiles 4:5; flip mode keeps the layout's own size
        if (isSquare) {
            itemView.layoutParams.width = itemView.context.resources.getDimensionPixelSize(R.dimen.section_carousel_content_size_square_width)
            (mediaView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
        } else if (!isFlipMode) {
            itemView.layoutParams.width = itemView.context.resources.getDimensionPixelSize(R.dimen.section_carousel_content_size_regular_width)
            (mediaView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "4:5"
        }
        mediaView.setOnClickListener { onImageClickListener.invoke() }
        // Clearing matters for reuse: a link item's view-button action would otherwise stay on a
        // tile later bound to a feed item.
        if (onViewButtonClickListener != null) {
            viewButton.setOnClickListener { onViewButtonClickListener.invoke() }
        } else {
            viewButton.setOnClickListener(null)
        }

        // This label can be replaced moments later by updateFollowerMetric for non-bundle types
        // that have profile metrics. A bundle's "12 articles" stays because bundles are skipped
        // there.
        setTextOrHide(metricText, metricLabel)

        // validImage wins when both are given; with neither, no image load is started.
        if (validImage != null) {
            ImageManager.with(itemView.context).loadValidImage(validImage).into(mediaView)
        } else if (image != null) {
            ImageManager.with(itemView.context).load(image).into(mediaView)
        }

        // With a null contentType, the type text and indicator are left unchanged.
        if (contentType != null) {
            val typeTextResId = when (contentType) {
                "magazine" -> R.string.topic_magazine_special_title
                "topic" -> R.string.explore_item_preview_caption_fl
                "bundle" -> R.string.package_view_count_and_type_text
                "profile" -> R.string.magazine_user_service_title
                else -> null
            }
            setTextOrHide(typeText, if (typeTextResId != null) itemView.context.getText(typeTextResId) else null)

            // Only bundles and magazines show the type indicator.
            typeIndicatorImage.visibility = if (contentType == "bundle" || contentType == "magazine") View.VISIBLE else View.GONE
        }

        setTextOrHide(titleText, if (contentType == "topic") title.prependSmallHash() else title)

        updateFollowerMetric(item)

        item.authorImage?.let { image ->
            authorAvatar.visibility = View.VISIBLE
            ImageManager.with(itemView.context).circleCrop().load(image).into(authorAvatar)
        } ?: run {
            authorAvatar.visibility = View.GONE
        }

        val description = item.description
        val authorDisplayName = item.authorDisplayName
        // Only built when a display name exists; profiles use the item description as the byline
        // instead.
        val authorName = authorDisplayName?.let { MessageFormatter.format(itemView.context.getString(R.string.cover_story_byline_by_fl), authorDisplayName) }

        setTextOrHide(bylineText, if (contentType == "profile") {
            description
        } else {
            authorName
        })

        // Bundles show the view button, which opens the subsection, and never the follow button.
        // Other types show the follow button only when a content section was resolved.
        if (contentType != "bundle") {
            viewButton.visibility = View.GONE

            if (contentSection != null) {
                followButton.visibility = View.VISIBLE
                // A null from leaves the follow button's previous value in place.
                from?.let { followButton.from = it }
                followButton.setFeedId(fromSection.remoteId)
                followButton.setSection(contentSection)
                followButton.setButtonCentered(true)
            } else {
                followButton.visibility = View.GONE
            }
        } else {
            followButton.visibility = View.GONE
            viewButton.visibility = View.VISIBLE
        }
    }

    private fun updateFollowerMetric(item: FeedItem) {
        val commentary = item.commentary
        // Null and bundle types leave metricText as bind set it. Otherwise the first metric of
        // type "follower" is formatted; with no such metric the text is hidden, and with null
        // profileMetrics it is left untouched.
        when (contentType) {
            null, "bundle" -> {}
            else -> {
                commentary.profileMetrics?.let { metrics ->
                    val followersMetric = metrics
                            .firstOrNull { it.type == "follower" }

                    val followers = followersMetric?.let { SectionCoverUtil.formatMetric(itemView.context, it) }
                    setTextOrHide(metricText, followers)

                }
            }
        }
    }

    /**
     * Only SectionLinkItem is bound; any other item leaves the tile showing its previous content.
     */
    fun bindLinkItem(item: ValidItem<FeedItem>, actionHandler: SectionActions, isSquare: Boolean, navFrom: String) {
        if (item is SectionLinkItem<*>) {
            val userSession = FlipboardManager.instance.userSession
            val magazineSection = userSession.getOrCreateSection(item.sectionLink.remoteId, item.feedType, item.title, item.service, item.image?.originalURL, false)
            val feedSection = item.legacyItem.section
            // Only bundles with a legacy section get a count. itemCount 12 and an "Articles"
            // string give "12 articles", lowercased in the default locale.
            val bundlePostCount = if (item.feedType == "bundle" && feedSection != null) {
                val postCountText = itemView.context.getString(R.string.articles).toLowerCase(Locale.getDefault())
                MessageFormatter.format("%s %s", feedSection.itemCount, postCountText)
            } else {
                null
            }
            // The image tap goes through actionHandler.onItemClicked with navFrom, while the view
            // button opens the item's subsection.
            bind(item.legacyItem, fromSection = mSection, title = item.title, contentSection = magazineSection, contentType = item.feedType, onViewButtonClickListener = { actionHandler.openSubsection(item.sectionLink) }, metricLabel = bundlePostCount, validImage = item.image, isSquare = isSquare, from = navFrom, onImageClickListener = { actionHandler.onItemClicked(item, itemView, navFrom) })
        }
    }

    /**
     * Nothing is bound unless item.section has a remoteid. A null title becomes "". The section's
     * own image is used, there is no view-button action or metric label, and "pagebox" is both the
     * follow source and the launch source.
     */
    fun bindFeedItem(item: FeedItem, contentType: String?, isSquare: Boolean) {
        val section = item.section
        val contentSection = section?.remoteid?.let { remoteId ->
            FlipboardManager.instance.userSession.getOrCreateSection(remoteId, item.feedType, item.title, item.service, item.imageUrl, false)
        }
        if (contentSection != null) {
            bind(item, mSection, item.title ?: "", contentSection, contentType, null, null, section?.image, null, isSquare, "pagebox") {
                SectionLauncher.fromSection(contentSection).open(itemView.context, "pagebox")
            }
        }
    }

    companion object Factory {
        /**
         * Flip mode inflates the layout with a shadow, and bind then keeps that layout's own tile
         * width.
         */
        fun create(section: Section, parent: ViewGroup, isFlipMode: Boolean = false): CarouselItemViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(if (isFlipMode) R.layout.feed_masonry_carousel_item_with_shadow else R.layout.feed_masonry_carousel_item, parent, false)
            return CarouselItemViewHolder(itemView, section, isFlipMode)
        }
    }
}
