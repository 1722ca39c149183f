/*
 * Drives a row of share, like, flip and overflow buttons, plus an optional timestamp, inside an
 * existing item view, and forwards clicks to a SectionActions handler. Icon and text colors come
 * either from a fixed overlay accent or from theme attributes; the overlay flag picks between
 * them, and setOverlay reapplies them. bind stores the FeedItem that every click listener reads,
 * so bind must come before any click. bind also picks the like target, whose commentary changes
 * are observed while the view is attached, so the like icon tracks likes made elsewhere.
 */
package app.feed.item

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import app.ads2.SectionActions
import app.ads2.formatTimeAgo
import app.android.util.ColorUtils
import app.android.util.getColorCompat
import app.android.util.getDrawableOrThrow
import app.android.util.getThemeDataValue
import app.res3.ColorIds
import app.res3.ColorRes
import app.res3.ColorRes2
import app.res3.IdRes
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager

class ItemActionBar2 (
    private val itemView: View,
    actionHandler: SectionActions,
    private val showTimestamp: Boolean,
    isOverlay: Boolean
) {
    /**
     * Mutable copy of the constructor flag; setOverlay compares against it to skip redundant
     * recoloring.
     */
    private var overlay: Boolean = isOverlay
    /**
     * Null for anonymous users or items without a like target; in that case the like button is
     * hidden, clicks are ignored and no observer is registered.
     */
    private var likeItem: FeedItem? = null
    private lateinit var feedItem: FeedItem

    private val accentColor = itemView.context.getColorCompat(ColorRes2.action_bar_overlay_tint)

    private val shareButton: ImageView = itemView.findViewById(IdRes.package_item_action_bar_share)
    private val likeButton: ImageView = itemView.findViewById(IdRes.package_item_action_bar_like)
    private val flipButton: ImageView = itemView.findViewById(IdRes.package_item_action_bar_flip)
    private val overflowButton: ImageView = itemView.findViewById(IdRes.package_item_action_bar_overflow)
    private val timestampView: TextView = itemView.findViewById(IdRes.package_item_action_bar_timestamp)

    init {
        // Forced, because the stored flag already equals the argument and an unforced call would
        // not apply the initial tints.
        setOverlay(overlay, true)

        val commentaryChangedObserver = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                updateLikeIcon(item.isLiked)
            }
        }

        // The observer is added and removed on whatever likeItem holds at attach and detach time,
        // so the listener only runs while the row is on screen.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                likeItem?.addObserver(commentaryChangedObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                likeItem?.removeObserver(commentaryChangedObserver)
            }
        })

        shareButton.setOnClickListener {
            actionHandler.openFeedItem(feedItem)
        }
        likeButton.setOnClickListener {
            likeItem?.let { actionHandler.likeItem(feedItem, it, likeButton) }
        }
        flipButton.setOnClickListener {
            actionHandler.openItemMenu(feedItem, itemView)
        }
        overflowButton.setOnClickListener {
            actionHandler.showOverflowMenu(feedItem, overflowButton, itemView, false, false, false)
        }
    }

    private fun resolveIconColor(): Int {
        return if (overlay) accentColor else itemView.context.getThemeDataValue(ColorRes.actionIconColor)
    }

    /**
     * The liked drawable is used as loaded. The unliked one is mutated first, so its color filter
     * does not spread to other users of the shared drawable state.
     */
    private fun updateLikeIcon(liked: Boolean) {
        val likeDrawable: Drawable
        if (liked) {
            likeDrawable = likeButton.context.getDrawableOrThrow(ColorIds.ic_liked)
        } else {
            likeDrawable = likeButton.context.getDrawableOrThrow(ColorIds.ic_like).mutate()
            likeDrawable.colorFilter = ColorUtils.colorFilterFor(resolveIconColor())
        }
        likeButton.setImageDrawable(likeDrawable)
    }

    fun bind(feedItem: FeedItem, dateCreated: Long? = null) {
        this.feedItem = feedItem;
        shareButton.visibility = if (feedItem.canShareUrl()) View.VISIBLE else View.GONE


        // Anonymous users never get a like target, so the like button is hidden for them.
        likeItem = if (FlipboardManager.instance.get().getUser().isAnonymous()) null else feedItem.itemForFlipboardLike
        likeItem?.let {
            likeButton.visibility = View.VISIBLE
            updateLikeIcon(it.isLiked)
        } ?: run {
            likeButton.visibility = View.GONE
        }

        flipButton.visibility = if (feedItem.canShareUrl()) View.VISIBLE else View.GONE

        timestampView.visibility = if (showTimestamp) View.VISIBLE else View.GONE

        if (showTimestamp) {
            // An explicit dateCreated wins over the item's own date, and values of zero or below
            // count as missing. For example, a null argument with an item date of 0 leaves the
            // timestamp text null.
            val relevantDate = (dateCreated ?: feedItem.dateCreated)
                .takeIf { it > 0 }
            val formattedDate = relevantDate?.let {
                it.formatTimeAgo(itemView.context, false)
            }
            timestampView.text = formattedDate
        }
    }

    /**
     * The default argument takes the date from the ValidItem wrapper rather than from the legacy
     * item.
     */
    fun bind(feedItem: ValidItem<FeedItem>, dateCreated: Long? = feedItem.dateCreated) {
        bind(feedItem.legacyItem, dateCreated)
    }

    fun bind(feedItem: PackageItemHolder<out ValidItem<FeedItem>>) {
        bind(feedItem.item)
    }

    fun setOverlay(overlay: Boolean, forceRefresh: Boolean = false) {
        // Without forceRefresh, a call with an unchanged flag is a no-op.
        if (forceRefresh || this@ItemActionBar2.overlay != overlay) {
            this@ItemActionBar2.overlay = overlay
            ImageViewCompat.setImageTintList(shareButton, ColorStateList.valueOf(resolveIconColor()))
            ImageViewCompat.setImageTintList(flipButton, ColorStateList.valueOf(resolveIconColor()))
            ImageViewCompat.setImageTintList(overflowButton, ColorStateList.valueOf(resolveIconColor()))
            // In non-overlay mode the timestamp uses its own theme attribute, separate from the
            // icon color.
            val attr = if (overlay) accentColor else itemView.context.getThemeDataValue(ColorRes.timestampTextColor)
            timestampView.setTextColor(attr)

            // The like icon is redrawn because the unliked icon's filter depends on the overlay
            // color.
            likeItem?.let {
                updateLikeIcon(it.isLiked)
            }
        }
    }
}
