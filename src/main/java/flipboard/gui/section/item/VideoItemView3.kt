/*
 * Binds one video feed item into a card with media, title, publisher link text, playback duration
 * and an overflow menu. bind fills every view from the item and section and wires the overflow
 * button to open the less-like-this options for that same pair. onPageOffsetChange moves the whole
 * card down by the page offset through its top margin. getItem returns whatever the last complete
 * bind stored.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.android.util.getThemeDataValue
import app.android.util.setTextOrHide
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.FeedItemLessLikeThisOptions
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.FeedItem
import flipboard.service.Section
import app.res3.ColorRes
import app.res3.IdRes
import resources.LayoutRes

class VideoItemView3(context: Context) : ConstraintLayout(context),
    ItemView {

    /**
     * With a non-null root, inflate attaches the layout to this view and returns that root, so
     * rootView is this view itself.
     */
    private val rootView =
        LayoutInflater.from(context).inflate(LayoutRes.videoitemview3, this)

    private val mediaView = findViewById<FLMediaViewGroup>(IdRes.item_video_media)
    private val titleText = findViewById<TextView>(IdRes.item_video_title)
    private val publisherText = findViewById<TextView>(IdRes.item_video_publisher_attribution)
    private val durationText = findViewById<TextView>(IdRes.item_video_playback_duration)
    private val overflowButton = findViewById<ImageView>(IdRes.item_video_overflow_menu)

    private lateinit var feedItem: FeedItem

    /**
     * Returns true to show that the offset was applied as a top margin. This relies on the parent
     * having given this view MarginLayoutParams.
     */
    override fun onPageOffsetChange(offset: Int): Boolean {
        (rootView.layoutParams as MarginLayoutParams).topMargin = offset

        return true
    }

    override fun getItem(): FeedItem = feedItem

    override fun bind(
        parent: Section?,
        section: Section?,
        item: FeedItem?
    ) {
        // A bind with a null section or item returns before anything is stored, so earlier bound
        // content and feedItem stay as they were.
        if (section == null ||
            item == null) {
            return
        }

        feedItem = item

        // When the item has no available image, setImages is not called.
        item.availableImage?.let { image ->
            mediaView.setImages(
                listOf(image),
                null,
                null
            )
        }

        titleText.setTextOrHide(feedItem.strippedTitle)

        val text = SectionCoverUtil.buildSectionLinkText(
            context,
            section,
            item,
            getThemeDataValue(context, ColorRes.linkTextColor),
            true,
            true,
            true
        )
        publisherText.setTextOrHide(text)

        // formatElapsedTime takes seconds, so 125 becomes "02:05". A zero or negative duration
        // yields null and the duration label is hidden.
        val duration = if (feedItem.duration > 0) {
            DateUtils.formatElapsedTime(feedItem.duration.toLong())
        } else {
            null
        }
        durationText.setTextOrHide(duration)

        // The listener is replaced on each bind and captures that bind's item and section. The
        // cast needs the view's context to be a FlipboardActivity.
        overflowButton.setOnClickListener {
            val flipboardActivity = context as FlipboardActivity
            FeedItemLessLikeThisOptions.show(
                flipboardActivity,
                getView(),
                item,
                section,
                null,
                null,
                showFlipOption = true,
                showShareOption = true,
                isSpreadItem = true,
                updateItemAtIndex = false
            )
        }
    }

    override fun setActionClickListener(position: Int, onClickListener: OnClickListener) {
    }

    fun isDismissable(): Boolean = false
    override fun getView(): VideoItemView3 = this
}
