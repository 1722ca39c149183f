/*
 * Binds a video package item into a card with media, title, publisher avatar, publisher text,
 * timestamp, an action bar, a byline and an attribution footer. The factory picks the small or
 * medium layout from the view type. bind stores the VideoPackageItem, passes it and its underlying
 * FeedItem to the header, footer and byline binders, and then fills the views it owns directly.
 * Click listeners are installed once in init and read the stored item when tapped, so they follow
 * whatever item was bound last.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.AttributionText
import app.ads2.ImageManager
import app.ads2.SectionActions
import app.ads2.formatTimeAgo
import app.android.util.getThemeDataValue
import app.res3.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.model.FeedItem
import flipboard.model.VideoYoutubeItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Displays a  video item
 */
internal class VideoItemViewHolder private constructor(
        section: Section,
        itemView: View,
        private val actionHandler: SectionActions
) : ItemViewHolder(itemView) {

    private val mediaGroup: FLMediaViewGroup = itemView.findViewById(R.id.package_item_video_media)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_video_title)
    private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.package_item_video_publisher_avatar)
    private val publisherName: TextView = itemView.findViewById(R.id.package_item_video_publisher_name)
    private val timestampView: TextView = itemView.findViewById(R.id.package_item_video_timestamp)
    /**
     * The action bar is told not to show a timestamp because this holder writes the time into
     * timestampView itself.
     */
    private val headerPresenter = ItemActionBar2(itemView, actionHandler, showTimestamp = false, isOverlay = false)
    private val footerPresenter = AttributionBinder(section, itemView, actionHandler, isOverlay = false, alsoSetContainerGoneWhenHidingBar = true)
    private val bylinePresenter = BylineBinder(itemView, actionHandler)
    private lateinit var videoItem: VideoPackageItem

    init {
        // A tap anywhere on the card opens the bound item and passes "layout" as the click source.
        itemView.setOnClickListener { v -> actionHandler.onItemClicked(videoItem.item, itemView, "layout") }
        publisherAvatar.setOnClickListener {
            // Tapping the avatar does nothing when the bound item has no author section link.
            val publisherAvatarLink = videoItem.authorSectionLink
            publisherAvatarLink?.let { actionHandler.openSubsection(it) }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        videoItem = packageItem as VideoPackageItem
        headerPresenter.bind(videoItem)
        val videoItemItem = videoItem.item.legacyItem as FeedItem
        footerPresenter.bind(videoItemItem, videoItem.isInGroup)
        bylinePresenter.bind(videoItem.item)
        val context = itemView.context
        // Images are null when the item has no image or its image is marked noCrop; in that case,
        // or when the list is empty, the media group and the byline are both hidden.
        videoItem.images?.map { FLMediaViewGroup.MediaItem.ValidImageItem(it) }.let {
            if (it == null || it.isEmpty()) {
                mediaGroup.visibility = GONE
                bylinePresenter.hide()
            } else {
                mediaGroup.visibility = VISIBLE
                mediaGroup.setItems(it, null, null)
            }
        }
        titleView.text = videoItem.title
        val authorLink = videoItem.authorSectionLink
        // The avatar is shown only when the author link has an image and the footer has no author
        // attribution; in every other case it is GONE.
        authorLink?.image?.let {
            if (footerPresenter.hasAuthorAttribution()) {
                publisherAvatar.visibility = GONE
            } else {
                publisherAvatar.visibility = VISIBLE
                ImageManager.with(context)
                        .load(it)
                        .placeholder(R.drawable.avatar_placeholder)
                        .centerCrop()
                        .into(publisherAvatar)
            }
        } ?: publisherAvatar.run { visibility = GONE }
        // The publisher line combines the source name, the item's price, the theme's secondary
        // text colour and the app's normal typeface, and it is marked as YouTube when the item is
        // a VideoYoutubeItem.
        val sectionTitle = videoItem.sourceName
        val price = (videoItem.item.legacyItem as FeedItem).itemPrice
        val color = getThemeDataValue(context, R.attr.textSecondary)
        val normalTypeface = FlipboardManager.instance.normalTypeface
        val isYoutubeVideo = videoItem.item is VideoYoutubeItem
        publisherName.text = AttributionText.buildSectionText(
                context,
                authorLink,
                sectionTitle,
                price,
                color,
                normalTypeface,
                isYoutubeVideo,
                (videoItem.item.authorDisplayName)) { link -> actionHandler.openSubsection(link) }
        // Passing 0 as the start drawable removes the icon, so a holder reused for a
        // non-high-quality item does not keep the icon from the earlier item.
        publisherName.setCompoundDrawablesWithIntrinsicBounds(if (videoItem.isHighQuality) R.drawable.social_icon else 0, 0, 0, 0)
        // When there is no creation date the text is set to null, which clears any time shown by a
        // previous binding.
        timestampView.text = videoItem.item.dateCreated?.let { it.formatTimeAgo(itemView.context, false) }
    }

    companion object Factory {

        fun create(section: Section, viewType: FeedAdapter.ViewType, parent: ViewGroup, actionHandler: SectionActions): VideoItemViewHolder {
            // Only the two video view types have a layout here; any other type throws
            // IllegalArgumentException.
            val layoutId = when (viewType) {
                FeedAdapter.ViewType.ITEM_VIDEO_SMALL -> R.layout.video_item_small_layout
                FeedAdapter.ViewType.ITEM_VIDEO_MEDIUM -> R.layout.video_item_medium_layout
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${VideoItemViewHolder::class.java.simpleName}!")
            }
            return VideoItemViewHolder(section,
                    LayoutInflater.from(parent.context).inflate(
                            layoutId,
                            parent,
                            false),
                    actionHandler)
        }
    }
}
