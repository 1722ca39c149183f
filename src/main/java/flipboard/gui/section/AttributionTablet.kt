/*
 * Builds the tablet attribution header for a feed item: who posted or flipped it, an avatar, a
 * service icon, a subtitle of time, activity and reason, and an optional topic tag. bind stores
 * the item and section, picks texts and visibilities, then calls updateSubtitle, which also
 * reapplies title colors. onMeasure and onLayout place an optional flipped-title line above a row
 * holding the avatar, a text block and the topic tag; the text block stacks a title row, a retweet
 * row and a subtitle row. setInverted switches colors and background. Attach and detach register
 * an observer on the original item, so bind must run before the view is attached.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import flipboard.gui.ActivityCountsText
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.MarginLayout
import flipboard.gui.TopicTagView
import flipboard.gui.ViewBindings
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLTextUtil
import app.ads2.ImageManager
import app.ads2.SocialHelper
import app.ads2.TimeFormatter
import app.res3.ColorIds
import app.res3.ColorRes
import app.res3.ColorRes2
import app.res3.IdRes
import app.res3.StringRes
import app.android.util.MessageFormatter
import app.android.util.getColorCompat
import app.android.util.getDrawableOrThrow
import app.android.util.getThemeDataValue
import app.android.util.nullIfBlank
import app.android.util.setTextOrHide

class AttributionTablet(context: Context, attrs: AttributeSet) : MarginLayout(context, attrs), AttributionView {
    /**
     * The bound item and section are lateinit, so any path that reads them (click, attach, detach,
     * refreshSubtitle) throws if bind has not run yet.
     */
    private lateinit var item: FeedItem
    /**
     * Starts as item.primaryItem and is replaced by the original item when the primary is a
     * reshare, so later steps describe the original.
     */
    private lateinit var serviceItem: FeedItem
    private lateinit var section: Section
    /**
     * Tracks the current color mode; setInverted compares against it so colors are only recomputed
     * on a real change.
     */
    private var inverted: Boolean = false
    private val titleTextView: FLTextView by ViewBindings.bindView(this, IdRes.attribution_title)
    private val avatarImageView: ImageView by ViewBindings.bindView(this, IdRes.attribution_avatar)
    private val serviceIconView: FLMediaView by ViewBindings.bindView(this, IdRes.attribution_service_icon)
    private val subtitleTextView: FLTextView by ViewBindings.bindView(this, IdRes.attribution_subtitle)
    private val flippedTitleTextView: FLTextView by ViewBindings.bindView(this, IdRes.flipped_title)
    private val relatedTopicTagView: TopicTagView by ViewBindings.bindView(this, IdRes.attribution_topic_tag)
    private val retweetIconView: ImageView by ViewBindings.bindView(this, IdRes.retweet_icon)
    private val retweetAuthorTextView: FLStaticTextView by ViewBindings.bindView(this, IdRes.retweet_author)
    /**
     * Set to the retweet icon and author view when a non-flipboard original is credited.
     */
    private var extraViews: List<View> = emptyList()
    /**
     * Added to and removed from the same original item in the attach and detach callbacks.
     */
    private val itemObserver = AttributionTabletCommentaryObserver(this)

    init {

        // The item is read at click time, so the last bind wins; the context must be a
        // FlipboardActivity or the cast throws.
        setOnClickListener {
            val item = item
            val section = section
            SocialHelper.openItemDetail(item, context as flipboard.activities.FlipboardActivity, "layout_button")
        }
    }

    /**
     * Title and flipped title share one color; inverted mode also hides the topic tag, and only a
     * later bind with a titled topic link shows it again.
     */
    private fun updateTextColors() {
        val textColor = if (inverted)
            getColorCompat(context, ColorRes2.inverted_text)
        else
            getThemeDataValue(context, ColorRes.title_color)
        titleTextView.setTextColor(textColor)
        flippedTitleTextView.setTextColor(textColor)
        if (inverted)
            relatedTopicTagView.visibility = View.GONE
    }

    private fun updateSubtitle() {
        // dateCreated is in seconds and is multiplied by 1000 to give milliseconds; items that
        // hide the timeline date get no timestamp.
        var timeStamp: String? = if (!item.hideTimelineDate()) {
            TimeFormatter.formatTimeAgo(context, item.dateCreated * 1000).toString()
        } else {
            null
        }
        // Counts come from serviceItem, which after bind may be the original item; blank text
        // becomes null so it drops out of the join.
        val activityText = ActivityCountsText.getActivityCountsText(context, serviceItem)?.nullIfBlank()
        val reason = item.reason
        val reasonSectionLink: FeedSectionLink? = reason?.sectionLinks?.let { it.getOrNull(0) }
        var postedInFallback: String? = null
        // The posted-in fallback is only used when the reason's first section link points
        // somewhere other than the current section; it prefers reason.text, else the link's
        // referringText.
        if (reasonSectionLink != null && !section.matchesLink(reasonSectionLink)) {
            postedInFallback = reason?.text ?: reasonSectionLink.referringText
        }

        // Null parts are dropped before joining, so with a timestamp and a reason but no activity
        // the result is the two joined by one separator; with no parts the text is empty.
        val components = listOfNotNull(timeStamp, activityText, postedInFallback)
        val separator = resources.getString(StringRes.dot_separator)
        val text = components.joinToString(separator)

        setTextOrHide(subtitleTextView, text)
        // Called here so every bind reapplies the title colors for the current mode.
        updateTextColors()
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        serviceItem = item.primaryItem

        val originalItem = serviceItem.findOriginal()

        val userSectionLink = item.authorSectionLink

        // When the item is its own primary item and has an author link, the title and avatar come
        // from that link and no service icon is shown; the flipped-title and retweet views are not
        // touched on this path.
        if (item === serviceItem && userSectionLink != null) {
            titleTextView.text = userSectionLink.title
            if (userSectionLink.image != null) {
                avatarImageView.visibility = View.VISIBLE
                ImageManager.with(context)
                        .circleCrop()
                        .load(userSectionLink.image)
                        .placeholder(ColorIds.avatar_placeholder)
                        .into(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }
            serviceIconView.visibility = View.GONE
        } else {
            // Inverted mode uses the inverted text color for links, else the theme link color.
            val linkColor = if (inverted)
                getColorCompat(context, ColorRes2.inverted_text)
            else
                getThemeDataValue(context, ColorRes.link_color)
            // A different original means a reshare: serviceItem moves to the original for avatar,
            // title, icon and counts, while attributee keeps the resharer.
            if (originalItem !== serviceItem) {
                var attributee: FeedItem = serviceItem
                serviceItem = originalItem
                val icon: ImageView

                // Flipboard resharers fill the flipped-title line; the magazine is named and
                // linked only when it is not the section being viewed.
                if (attributee.service == "flipboard") {
                    flippedTitleTextView.visibility = View.VISIBLE

                    val attributeeDisplayName = attributee.authorDisplayName
                    val target = attributee.magazineSectionLink
                    if (target != null && !section.matchesLink(target)) {
                        val attributeeText = MessageFormatter.format(resources.getString(StringRes.flipped_title_with_magazine), attributeeDisplayName, target.title)
                        flippedTitleTextView.text = FLTextUtil.linkifyString(attributeeText, listOf(target), section, item.flintAd, "sectionLink", linkColor, null)
                    } else {
                        val attributeeText = MessageFormatter.format(resources.getString(StringRes.flipped_title), attributeeDisplayName)
                        flippedTitleTextView.text = attributeeText
                    }
                } else {
                    // Status items credit their own author, others the original item's author
                    attributee = item
                    if (!item.isStatus)
                        attributee = serviceItem
                    // Other resharers show the retweet icon and the credited author's display name
                    // in the retweet row.
                    icon = retweetIconView
                    retweetAuthorTextView.visibility = View.VISIBLE
                    retweetAuthorTextView.text = attributee.authorDisplayName
                    icon.visibility = View.VISIBLE
                    extraViews = listOf(icon, retweetAuthorTextView)
                }
            }
            // The avatar is taken from serviceItem, so for reshares it shows the original author.
            val image = serviceItem.authorImage
            val imageUrl = image?.image
            if (imageUrl != null) {
                avatarImageView.visibility = View.VISIBLE
                ImageManager.with(context).circleCrop().load(imageUrl)
                        .placeholder(ColorIds.avatar_placeholder)
                        .into(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }

            // Stays false unless a flipboard item has a non-blank magazine title that differs from
            // the current section; in that case the title names the author and links the magazine.
            var didSomethingInteresting = false
            if (serviceItem.service == "flipboard") {
                val target = serviceItem.magazineSectionLink
                if (target != null && !target.title.isNullOrBlank()) {
                    if (!section.matchesLink(target)) {
                        val attributionText = MessageFormatter.format(resources.getString(StringRes.title_with_magazine), serviceItem.authorDisplayName, target.title)
                        titleTextView.text = FLTextUtil.linkifyString(attributionText, listOf(target), section, item.flintAd, "sectionLink", linkColor, null)
                        didSomethingInteresting = true
                    }
                }
            }
            // Fallback title is the author name linkified with serviceItem's section links, always
            // using the theme link color, even when inverted.
            if (!didSomethingInteresting) {
                val authorDisplayName = serviceItem.authorDisplayName
                val sectionLinks = serviceItem.sectionLinks
                val textColor = getThemeDataValue(context, ColorRes.link_color)
                titleTextView.text = FLTextUtil.linkifyString(authorDisplayName, sectionLinks, section, null, "layout", textColor, null)
            }

            // The service icon is shown only when the service is non-null, is not googlereader,
            // and its config has an icon32URL.
            val configService = FlipboardManager.instance.getConfigService(serviceItem.service)

            if (serviceItem.service != null) {
                val service = serviceItem.service
                if (service != "googlereader" && configService.icon32URL != null) {
                    serviceIconView.visibility = View.VISIBLE
                    ImageManager.with(context)
                            .load(configService.icon32URL)
                            .into(serviceIconView)
                } else {
                    serviceIconView.visibility = View.GONE
                }
            } else {
                serviceIconView.visibility = View.GONE
            }
        }
        // Runs after serviceItem has its final value, since the subtitle reads counts from it.
        updateSubtitle()


        val linkTopic = item.topicSectionLink

        // The tag is shown only for a non-blank topic title; nothing here hides it otherwise, so
        // an earlier visibility stays.
        if (linkTopic != null) {
            val isItem = !linkTopic.title.isNullOrBlank()
            if (isItem) {
                relatedTopicTagView.bindTopic(section, item, linkTopic)
                relatedTopicTagView.visibility = View.VISIBLE
            }
        }

        // Must stay after the avatar branches above, since it overrides whatever visibility they
        // chose.
        if (item.hideAvatar) {
            avatarImageView.visibility = View.GONE
        }


        val diamondString = "high"

        // Only a contentQuality equal to high gets the badge; null clears a badge left by an
        // earlier bind.
        val diamond : Drawable? = if (item.contentQuality == diamondString) {
            context.getDrawableOrThrow(ColorIds.high_quality_badge)
        } else {
            null
        }

        // The relative start slot puts the badge on the left in left-to-right layouts and on the
        // right in right-to-left ones.
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(diamond, null, null, null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The observer goes on the original of the currently bound primary item, the same lookup
        // detach uses.
        item.primaryItem.findOriginal().addObserver(itemObserver)
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        item.primaryItem.findOriginal().removeObserver(itemObserver)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft
        // contentWidth is the right content edge measured from the left edge, not a width net of
        // left padding.
        val contentWidth = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom

        var y = paddingTop
        val utils = MarginLayout

        // The flipped title sits on top across the full width and pushes y down by what layoutTop
        // returns.
        y += utils.layoutTop(flippedTitleTextView, y, contentLeft, contentWidth, Gravity.START)

        val avatarHeight = utils.heightOf(avatarImageView)
        val relatedTopicTagHeight = utils.heightOf(relatedTopicTagView)
        // Avatar and tag are centered in a row as tall as the taller one: avatar 40 and tag 24
        // give the tag an offset of (40 - 24) / 2 = 8.
        val titleRowHeight = Math.max(avatarHeight, relatedTopicTagHeight)

        utils.layoutTop(avatarImageView, y + (titleRowHeight - avatarHeight) / 2, contentLeft, contentWidth, Gravity.START)
        utils.layoutTop(relatedTopicTagView, y + (titleRowHeight - relatedTopicTagHeight) / 2, contentLeft, contentWidth, Gravity.END)

        val isRTL = layoutDirection == View.LAYOUT_DIRECTION_RTL

        // Text columns start just past the avatar: contentLeft plus its width, or contentWidth
        // minus its width in right-to-left.
        var startX = if (isRTL) contentWidth - utils.widthOf(avatarImageView) else contentLeft + utils.widthOf(avatarImageView)

        var deltaY = utils.layoutStartOrEnd(
                titleTextView,
                startX,
                y,
                contentBottom,
                Gravity.TOP,
                isRTL)
        // y advances by the title's own height, not by the value layoutStartOrEnd returns.
        y += utils.heightOf(titleTextView)

        val retweetIconHeight = utils.heightOf(retweetIconView)
        val retweetAuthorHeight = utils.heightOf(retweetAuthorTextView)
        val retweetIconRowHeight = Math.max(retweetIconHeight, retweetAuthorHeight)

        deltaY = utils.layoutStartOrEnd(retweetIconView, startX, y + (retweetIconRowHeight - retweetIconHeight) / 2, contentBottom, Gravity.TOP, isRTL)
        // The retweet author starts after the icon by the amount layoutStartOrEnd returned for it.
        startX += deltaY

        deltaY = utils.layoutStartOrEnd(retweetAuthorTextView, startX, y + (retweetIconRowHeight - retweetAuthorHeight) / 2, contentBottom, Gravity.TOP, isRTL)

        // Reset to the avatar edge so the subtitle row starts in the same column as the title.
        startX = if (isRTL) contentWidth - utils.widthOf(avatarImageView) else contentLeft + utils.widthOf(avatarImageView)
        y += retweetIconRowHeight

        val serviceIconHeight = utils.heightOf(serviceIconView)
        // Center the service icon on the subtitle's first line
        val lineHeight = utils.heightOf(subtitleTextView) / subtitleTextView.lineCount.coerceAtLeast(1)
        // A subtitle of height 60 over 3 lines gives a line height of 20; with a 16-high icon the
        // row is 20 and the icon sits at offset 2. coerceAtLeast(1) avoids dividing by zero when
        // lineCount is 0.
        val subtitleRowHeight = Math.max(serviceIconHeight, lineHeight)

        deltaY = utils.layoutStartOrEnd(serviceIconView, startX, y + (subtitleRowHeight - serviceIconHeight) / 2, contentBottom, Gravity.TOP, isRTL)
        startX += deltaY

        utils.layoutStartOrEnd(subtitleTextView, startX, y, contentBottom, Gravity.TOP, isRTL)
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)

        // Vertical padding is counted once up front; each row adds its height below.
        var y = paddingTop + paddingBottom
        measureView(flippedTitleTextView, widthMeasureSpec, heightMeasureSpec)
        val utils = MarginLayout
        y += utils.heightOf(flippedTitleTextView)

        measureView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        val avatarWidth = utils.widthOf(avatarImageView)
        // The topic tag may take at most half of the space beside the avatar
        val topicTagSpace = (width - paddingLeft - paddingRight - avatarWidth) / 2

        measureChildWithMargins(relatedTopicTagView, widthMeasureSpec, avatarWidth + topicTagSpace, heightMeasureSpec, 0)
        // The title, retweet and subtitle rows are measured against the avatar plus the tag's
        // actual width, not the 250 upper bound.
        val usedWidth = avatarWidth + utils.widthOf(relatedTopicTagView)
        measureChildWithMargins(titleTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        var titleRowHeight = utils.heightOf(titleTextView)

        measureChildWithMargins(retweetIconView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        measureChildWithMargins(retweetAuthorTextView, widthMeasureSpec, usedWidth + utils.widthOf(retweetIconView), heightMeasureSpec, 0)
        // The text block height is the title plus the taller of the retweet icon and author.
        titleRowHeight += Math.max(utils.heightOf(retweetIconView), utils.heightOf(retweetAuthorTextView))

        measureChildWithMargins(serviceIconView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, usedWidth + utils.widthOf(serviceIconView), heightMeasureSpec, 0)
        val subtitleRowHeight = Math.max(utils.heightOf(serviceIconView), utils.heightOf(subtitleTextView))

        val textAreaHeight = titleRowHeight + subtitleRowHeight

        // The main row is as tall as the tallest of avatar, text block and tag, added to the
        // flipped title and padding.
        y += Math.max(utils.heightOf(avatarImageView), Math.max(textAreaHeight, utils.heightOf(relatedTopicTagView)))

        setMeasuredDimension(width, y)
    }

    override fun setInverted(inverted: Boolean) {
        // Colors and span colors change only on a real mode change; the background below is reset
        // on every call.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateTextColors()
            flippedTitleTextView.updateSpanColors(inverted)
            titleTextView.updateSpanColors(inverted)
            subtitleTextView.updateSpanColors(inverted)
            subtitleTextView.setTextColor(if (inverted)
                getColorCompat(context, ColorRes2.inverted_subtitle_text)
            else
                getThemeDataValue(context, ColorRes.subtitle_color))
        }

        setBackgroundResource(if (inverted)
            ColorIds.attribution_background_inverted
        else
            ColorIds.attribution_background)
    }

    companion object {

        /**
         * Lets outside code rebuild the subtitle; bind must have run, since it reads item,
         * serviceItem and section.
         */
        @JvmStatic
        fun refreshSubtitle(tablet: AttributionTablet) {
            tablet.updateSubtitle()
        }
    }

}
