/*
 * Binds a video row from the VideoListItem passed to bind: thumbnail, title, publisher name and
 * avatar, formatted duration and relative age. A click listener is set once, at construction, and
 * hands whichever video is currently bound to the callback supplied by the caller.
 */
package flipboard.activities

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.android.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import app.res3.IdRes
import res.LayoutIds
import app.ads2.ImageManager
import app.ads2.formatTimeAgo

class VideoViewHolder(parent: ViewGroup, onClickVideo: (ValidItem<FeedItem>) -> Unit)
    : BaseViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.item_video, parent, false)) {

    private val thumbnailView = itemView.findViewById<FLMediaView>(IdRes.thumbnailImage)
    private val titleView = itemView.findViewById<TextView>(IdRes.titleTextView)
    private val durationView = itemView.findViewById<TextView>(IdRes.durationTextView)
    private val publisherNameView = itemView.findViewById<TextView>(IdRes.publisherNameTextView)
    private val publisherAvatarView = itemView.findViewById<FLMediaView>(IdRes.publisherAvatarImage)
    private val timestampView = itemView.findViewById<TextView>(IdRes.timestampTextView)

    /**
     * Set on every bind, so a click before the first bind would read an uninitialized property.
     */
    private lateinit var videoItem : VideoUrlItem<FeedItem>

    init {
        itemView.setOnClickListener {
            onClickVideo(videoItem)
        }
    }

    override fun bind(listItem: ListItem) {
        videoItem = (listItem as VideoListItem).videoItem
        val context = itemView.context
        ImageManager.with(context).loadValid(videoItem.image).into(thumbnailView)
        titleView.text = videoItem.title
        publisherNameView.text = videoItem.authorSectionLink?.title

        // The duration is passed to formatElapsedTime as seconds, so 125 becomes "02:05". With no
        // duration, the view is given null.
        val durationString = videoItem.duration?.let { DateUtils.formatElapsedTime(it) }
        durationView.setTextOrHide(durationString)

        // A recycled holder must reset visibility in both directions, because the video it showed
        // before may have had an avatar.
        if (videoItem.authorSectionLink?.image != null) {
            publisherAvatarView.visibility = View.VISIBLE
            ImageManager.with(itemView.context).withDefaultBorder()
                    .loadValid(videoItem.authorSectionLink?.image).into(publisherAvatarView)
        } else {
            publisherAvatarView.visibility = View.GONE
        }
        // formatTimeAgo is called with false. A missing creation date passes null instead.
        timestampView.setTextOrHide(videoItem.dateCreated?.formatTimeAgo(itemView.context, false))
    }

}
