/*
 * Shows one feed item as a card: the item's text, image or inline video, topic tag, paywall marker
 * and attribution, placed in one of four arrangements. bind copies item data into the inflated
 * children and sets their visibility. onMeasure then chooses between the small attribution and the
 * action bar, fixes the arrangement once through chooseLayout and the layout setter, and measures
 * children while adding up the height they use in barTop. onLayout places the children from those
 * measured sizes. bind must run before the first measure, because onMeasure reads the lateinit
 * feedItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.android.util.getColorCompat
import app.android.util.getThemeDataValue
import app.android.util.setTextOrHide
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginLayout
import flipboard.gui.TopicTagView
import flipboard.gui.ViewBindings
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselItem
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLTextUtil
import flipboard.util.AutoPlayUtils
import app.ads2.ShareUtils
import app.ads2.SocialHelper
import app.ads2.findActivity
import listeners.ActiveStateListener
import res.Attrs
import res.Colors
import res.Dimens
import res.Ids
import res.Layouts

/**
 * Works as an ItemView, a carousel page and an active-state listener. Page and carousel callbacks
 * only store offsets, start or stop video and show the paywall hint. Every sizing decision happens
 * in onMeasure.
 */
class ItemView2(context: Context) : MarginLayout(context), ItemView, ActiveStateListener, CarouselItem {

    private val topicTagView: TopicTagView by ViewBindings.bindView(this, Ids.topic_tag)
    private val paywallIndicatorView: PaywallIndicatorView by ViewBindings.bindView(this, Ids.paywall_indicator)
    private val playbackDurationTextView: TextView by ViewBindings.bindView(this, Ids.playback_duration)
    private val titleView: FLStaticTextView by ViewBindings.bindView(this, Ids.title)
    private val excerptView: FLStaticTextView by ViewBindings.bindView(this, Ids.excerpt)
    private val publisherAttributionView: AttributionPublisher by ViewBindings.bindView(this, Ids.publisher_attribution)
    private val imageView: FLMediaViewGroup by ViewBindings.bindView(this, Ids.image)
    private val imageAttributionView: TextView by ViewBindings.bindView(this, Ids.image_attribution)
    private val videoView: FLFlippableVideoView by ViewBindings.bindView(this, Ids.video)
    private val videoIconView: ImageView by ViewBindings.bindView(this, Ids.video_icon)
    private val itemActionBar: ItemActionBar by ViewBindings.bindView(this, Ids.item_action_bar)
    private val smallAttributionView: AttributionSmall by ViewBindings.bindView(this, Ids.small_attribution)
    /**
     * The getter also requires AutoPlayUtils.isEnabled, so setting this to true has no effect
     * while that flag is off. bind and setCarouselPageActive both read it through this getter.
     */
    var allowAutoPlay = false
        get() = field && AutoPlayUtils.isEnabled
    /**
     * Assigned only by bind, and only when both section and item are non-null. getItem and
     * onMeasure throw if they run before that.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Set to true by any assignment to layout, including the one onMeasure makes. Nothing shown
     * resets it, so chooseLayout runs at most once per view.
     */
    private var layoutLocked: Boolean = false
    /**
     * The y position where the column arrangements start stacking children. onMeasure also adds it
     * to barTop first. onPageOffsetChange sets it and bind resets it to 0.
     */
    private var topOffset: Int = 0
    /**
     * Passed to chooseLayout. When true, it returns FULL_BLEED unless the item is a gallery post.
     */
    var mustFullBleed: Boolean = false
    var canFullBleed: Boolean = false
    /**
     * The explicit JVM setter name lets Java callers use setIsGalleryPost. onMeasure may clear
     * this flag when there is not enough room for a gallery.
     */
    @set:JvmName("setIsGalleryPost")
    var isGalleryPost: Boolean = false
    /**
     * Holds the result of ShareUtils.getRtlFlag for the item's language. It is compared with
     * View.LAYOUT_DIRECTION_RTL to mirror the image side in IMAGE_RIGHT.
     */
    private var layoutDirection: Int = 0
    /**
     * Used only by IMAGE_RIGHT. With 0, the image width is computed from the available space. With
     * any other value, that value is used as the target width. After each such measure it is
     * overwritten with the media's measured width, so later passes keep the same width.
     */
    var commonImageWidth: Int = 0
    /**
     * Dimension resource loaded lazily and used as the margin around most children in onMeasure.
     */
    private val itemSpace: Int by ViewBindings.lazyResource(this, Dimens.item_space)

    /**
     * Returns the video view while it is VISIBLE, otherwise the image view. Any code that changes
     * videoView visibility therefore changes which child this returns.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == VISIBLE) videoView else imageView

    var layout = Layout2.NO_IMAGE
        set(value) {
            field = value
            layoutLocked = true
            val layoutIsFullBleed = value == Layout2.FULL_BLEED
            if (layoutIsFullBleed) {
                // The full bleed foreground is applied to both image and video only in this
                // branch. Other values leave the foregrounds unchanged.
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, Colors.full_bleed_foreground, null))
                videoView.foreground = ResourcesCompat.getDrawable(resources, Colors.full_bleed_foreground, null)
            }
            // This only sets the starting visibility. onMeasure may still hide the excerpt when
            // the remaining height is too small.
            excerptView.visibility = if (layoutIsFullBleed) View.GONE else View.VISIBLE
            // Children that are GONE keep their current inverted state. Only the visible ones are
            // switched.
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(layoutIsFullBleed)
            }
            if (itemActionBar.visibility != View.GONE) {
                itemActionBar.setInverted(layoutIsFullBleed)
            }
            if (publisherAttributionView.visibility != View.GONE) {
                publisherAttributionView.setInverted(layoutIsFullBleed)
            }
            titleView.setTextColor(if (layoutIsFullBleed)
                context.getColorCompat(Colors.full_bleed_title)
            else
                context.getThemeDataValue(Attrs.title_text_color))
            // IMAGE_RIGHT is the only arrangement whose excerpt gets a corner cutout, and
            // onMeasure sets it. Every other value clears it here.
            if (value != Layout2.IMAGE_RIGHT) {
                excerptView.setCornerOffsets(null, 0, 0)
            }
            // This acts on whichever of the video or image imageOrVideoView currently returns.
            // NO_IMAGE hides it, and every other value shows it.
            imageOrVideoView.visibility = if (value == Layout2.NO_IMAGE) View.GONE else View.VISIBLE
            paywallIndicatorView.setOverlay(layoutIsFullBleed)
            requestLayout()
        }
    var canShowTopicTag = true

    init {
        View.inflate(context, Layouts.section_item_view, this)
    }

    /**
     * Only index 0 is handled; any other index is ignored. The listener goes to both the action
     * bar's visible flip button and the matching child of the small attribution, because onMeasure
     * shows only one of those two bars.
     */
    override fun setActionClickListener(index: Int, onClickListener: View.OnClickListener) {
        if (index == 0) {
            itemActionBar.getVisibleFlipButton(index)?.setOnClickListener(onClickListener)
            smallAttributionView.findChildView(index)?.setOnClickListener(onClickListener)
        }
    }

    /**
     * Only stores the offset and reports it as handled. The new value takes effect on the next
     * measure and layout pass.
     */
    override fun onPageOffsetChange(offset: Int): Boolean {
        topOffset = offset
        return true
    }

    /**
     * Hides the video icon if it is wider or taller than 80% of the image or video view.
     */
    private fun hideOversizedVideoIcon() {
        // Relies on measured sizes, so onMeasure calls it only after both the icon and the media
        // are measured. Example: the media measures 200 by 100 and the icon 90 by 90. Since 90 is
        // greater than 100 × 0.8 = 80, the icon is hidden.
        if (videoIconView.visibility == View.GONE) {
            return
        }
        val imageWidth = imageOrVideoView.measuredWidth
        val imageHeight = imageOrVideoView.measuredHeight
        val iconWidth = videoIconView.measuredWidth
        val iconHeight = videoIconView.measuredHeight
        if (iconWidth > imageWidth * 0.8f || iconHeight > imageHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * Picks the title's text size from the item's size in dp, stepping down to smaller sizes
     * until the title fits in its available space.
     */
    private fun setTitleTextSize(widthDp: Float, heightDp: Float, widthPx: Int, textLength: Int, availableHeight: Int) {
        // The starting size comes from the item's dp size. For example, 300 by 200 dp gives
        // medium, 300 by 400 dp gives large, and 200 dp wide gives small whatever the height.
        var sizeResId = when {
            widthDp < 230 || heightDp < 130 -> Dimens.title_text_small
            heightDp < 370 -> Dimens.title_text_medium
            else -> Dimens.title_text_large
        }
        var actualSize = findActivity().resources.getDimensionPixelSize(sizeResId)
        val titleMarginLayoutParams = titleView.layoutParams as ViewGroup.MarginLayoutParams
        // The width passed to the fit check excludes the title's horizontal margins.
        val titleAvailableWidth = widthPx - titleMarginLayoutParams.leftMargin - titleMarginLayoutParams.rightMargin
        // Steps down large to medium to small while the text does not fit. The small size is never
        // checked, so it is used even if the title still does not fit.
        while (sizeResId != Dimens.title_text_small && !FLTextUtil.fitsWithinLines(1.8,
                        titleAvailableWidth, availableHeight, textLength, titleView.maxLines, actualSize, titleView.leading)
        ) {
            sizeResId = when (sizeResId) {
                Dimens.title_text_large -> Dimens.title_text_medium
                Dimens.title_text_medium -> Dimens.title_text_small
                else -> sizeResId
            }
            actualSize = findActivity().resources.getDimensionPixelSize(sizeResId)
        }
        // Applied in pixels because getDimensionPixelSize already converted the dimension.
        titleView.setTextSizeUnit(TypedValue.COMPLEX_UNIT_PX, findActivity().resources.getDimensionPixelSize(sizeResId))
    }

    override fun getItem(): FeedItem = feedItem

    /**
     * Reflects the current arrangement, which onMeasure may not have chosen yet.
     */
    override fun isFullBleed(): Boolean = layout == Layout2.FULL_BLEED

    override fun getView(): ItemView2 = this

    override fun setCarouselPageActive(active: Boolean) {
        // The video is driven only when it is showing and autoplay is allowed. It plays when the
        // page becomes active and pauses when it becomes inactive.
        if (videoView.visibility == View.VISIBLE && allowAutoPlay) {
            videoView.setPageActive(active)
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }

        // The image view receives the active state whenever it is visible, with or without
        // autoplay.
        if (imageView.visibility == View.VISIBLE) {
            imageView.setPageActive(active)
        }
    }

    private fun bindCroppableImages() {
        // Gallery posts ask getCroppableImages for 4 images. Other items use their single
        // available image, or an empty list when there is none.
        val croppableImages = if (isGalleryPost) feedItem.getCroppableImages(4) else listOfNotNull(feedItem.availableImage)
        // With an empty list, setImages is not called and the image view keeps whatever it showed
        // before. bind calls this, and so does onMeasure after it turns off gallery mode.
        if (croppableImages.isNotEmpty()) {
            imageView.setImages(croppableImages, null, null)
        }
    }

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        // If either argument is null, nothing is rebound and the view keeps its previous item.
        if (section == null || item == null) {
            return
        }
        feedItem = item
        // Resets the page offset so a reused view starts at the top until onPageOffsetChange runs
        // again.
        topOffset = 0

        smallAttributionView.bindItem(section, item)
        smallAttributionView.setOnClickListener {
            SocialHelper.openItemDetail(item, findActivity(), "layout_button")
        }

        itemActionBar.bind(section, item)
        publisherAttributionView.bindItem(section, item)

        // Applies the item language's direction to every text child that can lay out right to
        // left. onLayout also uses the stored flag for the image side.
        layoutDirection = ShareUtils.getRtlFlag(feedItem.language)
        imageAttributionView.layoutDirection = layoutDirection
        topicTagView.layoutDirection = layoutDirection
        titleView.layoutDirection = layoutDirection
        publisherAttributionView.layoutDirection = layoutDirection
        excerptView.layoutDirection = layoutDirection

        val strippedTitle = item.strippedTitle
        if (!strippedTitle.isNullOrBlank()) {
            titleView.setTextInternal(strippedTitle, item.language)
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        // Sections and videos show their description. Other items show the stripped excerpt. Blank
        // text hides the excerpt.
        val excerpt = if (item.isSection || item.isVideo) item.description else item.strippedExcerptText
        if (!excerpt.isNullOrBlank()) {
            excerptView.setTextInternal(excerpt, item.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }

        // When topic tags are disabled, the tag is hidden whatever the item contains.
        if (canShowTopicTag) {
            val topicSectionLink = item.topicSectionLink
            if (!topicSectionLink?.title.isNullOrBlank()) {
                topicSectionLink?.let { topicTagView.bindTopic(section, item, it) }
                topicTagView.visibility = View.VISIBLE
            } else {
                topicTagView.visibility = View.GONE
            }
            topicTagView.isSelected = true
        } else {
            topicTagView.visibility = View.GONE
        }

        // Paid content is an item with a flint ad, or one whose parent group has one. The paywall
        // indicator shows only for paywalled items that are not paid content.
        val isFlipboardPaidContent = item.flintAd != null || item.parentGroup?.flintAd != null
        paywallIndicatorView.visibility = if (!isFlipboardPaidContent && item.paywall) View.VISIBLE else View.GONE

        val videoItem = item.inlineH264VideoItem
        // An inline video is used only when an inline H264 item exists and autoplay is allowed.
        // Otherwise the item falls back to its image, or shows no media if it has none.
        if (videoItem == null || !allowAutoPlay) {
            videoView.visibility = View.GONE
            if (item.availableImage != null) {
                imageView.visibility = View.VISIBLE
                setTextOrHide(imageAttributionView, item.imageAttribution?.toUpperCase())
                bindCroppableImages()
            } else {
                imageView.visibility = View.GONE
                imageAttributionView.visibility = View.GONE
            }
        } else {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // A clip URL takes priority over the full H264 URL.
            videoView.videoUrl = videoItem.videoClipURL ?: videoItem.h264URL
            // The video's own size is used when both dimensions are non-zero. Otherwise the
            // image's original size is used, and no size is set when there is no image.
            if (videoItem.width != 0 && videoItem.height != 0) {
                videoView.setVideoSize(videoItem.width, videoItem.height)
            } else {
                val image = item.availableImage
                image?.let { videoView.setVideoSize(it.original_width, it.original_height) }
            }
            videoView.setAutoPlay(allowAutoPlay)
        }

        // The video icon also shows for YouTube items and for items flagged as video, even when no
        // inline video plays.
        val videoItemForIcon = item.inlineH264OrYoutubeVideoItem ?: if (item.isVideo) item else null
        if (videoItemForIcon != null) {
            videoIconView.visibility = View.VISIBLE
            // The duration is shown only when it is positive, formatted as elapsed time; 75
            // seconds becomes 01:15. A zero or negative duration hides the label.
            setTextOrHide(playbackDurationTextView, (videoItemForIcon.duration.takeIf { it > 0 })?.let {
                DateUtils.formatElapsedTime(it.toLong()) }
            )
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }
    }

    /**
     * Shows the paywall hint only on activation, and returns the flag unchanged.
     */
    override fun onPageActiveChanged(active: Boolean): Boolean {
        if (active) {
            paywallIndicatorView.maybeShowHint()
        }

        return active
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Every position is relative to this view, from 0 to width and from 0 to height.
        val width = right - left
        val height = bottom - top
        val layoutUtils = MarginLayout.utils
        // Start at the bottom rather than top for attribution.
        val bottomHeight = height -
                layoutUtils.layoutWithGravity(smallAttributionView, height, 0, width, Gravity.CENTER) -
                layoutUtils.layoutWithGravity(itemActionBar, height, 0, width, Gravity.CENTER)
        when (layout) {
            Layout2.FULL_BLEED -> {
                layoutUtils.layoutTop(paywallIndicatorView, topOffset, 0, width, Gravity.START)
                // The media fills the whole view, and the text below is drawn over it.
                layoutUtils.layoutCenter(imageOrVideoView, 0, 0, width, height)
                layoutUtils.layoutCenter(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutUtils.layoutWithGravity(publisherAttributionView, bottomHeight, 0, width, Gravity.START)
                layoutUtils.layoutWithGravity(playbackDurationTextView, bottomHeight, 0, width, Gravity.END)
                // The title sits above the taller of the publisher attribution and the duration,
                // which share one line. The topic tag then goes above the title.
                var top = bottomHeight - Math.max(
                        layoutUtils.getOuterHeight(publisherAttributionView),
                        layoutUtils.getOuterHeight(playbackDurationTextView)
                )
                top -= layoutUtils.layoutWithGravity(titleView, top, 0, width, Gravity.START)
                layoutUtils.layoutWithGravity(topicTagView, top, 0, width, Gravity.START)
                // The image attribution is anchored to the very bottom, at the end side.
                layoutUtils.layoutWithGravity(imageAttributionView, height, 0, width, Gravity.END)
            }

            Layout2.IMAGE_TOP -> {
                var top = topOffset
                // Each layoutTop call returns the height it used, which moves top down for the
                // next child.
                top += layoutUtils.layoutTop(imageOrVideoView, top, 0, width, Gravity.CENTER)
                layoutUtils.layoutCenter(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The tag and duration use the same bottom-anchored call as the attribution bars,
                // with the media's bottom as the anchor. They sit against the media's lower edge
                // and do not move top.
                layoutUtils.layoutWithGravity(topicTagView, top, 0, width, Gravity.START)
                layoutUtils.layoutWithGravity(playbackDurationTextView, top, 0, width, Gravity.END)
                top += layoutUtils.layoutTop(imageAttributionView, top, 0, width, Gravity.END)
                top += layoutUtils.layoutTop(paywallIndicatorView, top, 0, width, Gravity.START)
                top += layoutUtils.layoutTop(titleView, top, 0, width, Gravity.START)
                top += layoutUtils.layoutTop(publisherAttributionView, top, 0, width, Gravity.START)
                layoutUtils.layoutTop(excerptView, top, 0, width, Gravity.START)
            }

            Layout2.IMAGE_RIGHT -> {
                // Image on the right, or on the left for right-to-left text.
                var top = topOffset
                top += layoutUtils.layoutTop(topicTagView, top, 0, width, Gravity.START)
                top += layoutUtils.layoutTop(paywallIndicatorView, top, 0, width, Gravity.START)
                top += layoutUtils.layoutTop(titleView, top, 0, width, Gravity.START)

                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    // The media spans from the current top down to bottomHeight, against the left
                    // or right edge.
                    layoutUtils.layoutLeftAligned(imageOrVideoView, 0, top, bottomHeight, Gravity.TOP)
                } else {
                    layoutUtils.layoutRightAligned(imageOrVideoView, width, top, bottomHeight, Gravity.TOP)
                }
                // The duration is anchored to the media's bottom edge and kept within the media's
                // horizontal span.
                layoutUtils.layoutWithGravity(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                layoutUtils.layoutCenter(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The image attribution goes right below the media, whose outer height includes
                // its margins.
                layoutUtils.layoutTop(imageAttributionView, top + layoutUtils.getOuterHeight(imageOrVideoView), 0, width, Gravity.END)

                // top has not moved past the media, so the publisher attribution and excerpt start
                // beside it.
                top += layoutUtils.layoutTop(publisherAttributionView, top, 0, width, Gravity.START)

                layoutUtils.layoutTop(excerptView, top, 0, width, Gravity.START)
            }

            Layout2.NO_IMAGE -> {
                // The children are stacked in this order, which differs from the order onMeasure
                // measures them in.
                var top = topOffset
                top += layoutUtils.layoutTop(topicTagView, top, 0, width, Gravity.START)
                top += layoutUtils.layoutTop(paywallIndicatorView, top, 0, width, Gravity.START)
                top += layoutUtils.layoutTop(titleView, top, 0, width, Gravity.START)
                top += layoutUtils.layoutTop(publisherAttributionView, top, 0, width, Gravity.START)
                layoutUtils.layoutTop(excerptView, top, 0, width, Gravity.START)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The view always takes the full spec sizes, whatever the spec modes are.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)

        val scale = findActivity().resources.displayMetrics.density
        val heightDp = height / scale
        val widthDp = width / scale
        // 100 dp in pixels, reserved below a gallery image.
        val itemBarHeight = (100 * scale).toInt()
        val titleLength = titleView.text.length
        val availableImage = feedItem.availableImage
        // Both dimensions become 0 when the item has no image.
        val imageWidth = availableImage?.original_width ?: 0
        val imageHeight = availableImage?.original_height ?: 0

        val imageOrVideoMarginLayout = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        val topicTagMarginLayout = topicTagView.layoutParams as ViewGroup.MarginLayoutParams
        val paywallMarginLayout = paywallIndicatorView.layoutParams as ViewGroup.MarginLayoutParams
        val backgroundMarginLayout = playbackDurationTextView.layoutParams as ViewGroup.MarginLayoutParams

        // Small items show the small attribution instead of the item action bar and publisher attribution.
        val isSmallItem = heightDp <= 180 || widthDp <= 220 || (item.hasItemActionBarAttribution() && heightDp <= 200)
        itemActionBar.visibility = if (isSmallItem) View.GONE else View.VISIBLE
        smallAttributionView.visibility = if (isSmallItem && smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        // The publisher attribution needs both a large item and non-empty text.
        publisherAttributionView.visibility = if (!isSmallItem && publisherAttributionView.text.isNotEmpty()) View.VISIBLE else View.GONE

        measureChildView(videoIconView, widthMeasureSpec, heightMeasureSpec)

        measureChildView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(itemActionBar, widthMeasureSpec, heightMeasureSpec)

        // barTop is the height used so far: the page offset plus the outer heights of both bars,
        // one of which is normally GONE.
        var barTop = topOffset
        barTop += MarginLayout.utils.getOuterHeight(itemActionBar)
        barTop += MarginLayout.utils.getOuterHeight(smallAttributionView)

        if (!layoutLocked) {
            // A gallery needs at least 200 dp left after barTop and the 100 dp reserve. Example at
            // scale 2: a height of 800, barTop of 100 and reserve of 200 leave 500 px, which is at
            // least the required 400, so the gallery stays. A short item drops to a single image
            // before the layout is chosen.
            if (isGalleryPost && (height - barTop - itemBarHeight) < (200 * scale).toInt()) {
                isGalleryPost = false
                bindCroppableImages()
            }
            // chooseLayout gets the height left after the bars for its text checks, and the full
            // height for its full bleed check.
            layout = chooseLayout(width, height - barTop, height, feedItem, mustFullBleed, canFullBleed, isGalleryPost)
        }

        var usedWidth = 0
        when (layout) {
            Layout2.FULL_BLEED -> {
                val margin = itemSpace
                // In full bleed the paywall marker has margins on all four sides. onLayout pins it
                // to the top-left corner over the image.
                paywallMarginLayout.setMargins(margin, margin, margin, margin)
                measureChildView(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)
                topicTagMarginLayout.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                barTop += MarginLayout.utils.getOuterHeight(topicTagView)
                backgroundMarginLayout.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                // Leave room for the playback duration beside the attribution.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec,
                        MarginLayout.utils.getOuterWidth(playbackDurationTextView),
                        heightMeasureSpec, barTop)
                barTop += Math.max(
                        MarginLayout.utils.getOuterHeight(publisherAttributionView),
                        MarginLayout.utils.getOuterHeight(playbackDurationTextView)
                )
                imageOrVideoMarginLayout.setMargins(0, 0, 0, 0)
                // The media is measured to exactly the view's size, because it fills the
                // background.
                imageOrVideoView.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                )
                hideOversizedVideoIcon()
                // The title's available height excludes the tag, the attribution line and the
                // bars.
                setTitleTextSize(widthDp, heightDp, width, titleLength, height - barTop)
                val widthUsed = 0
                measureChildWithMargins(titleView, widthMeasureSpec, widthUsed, heightMeasureSpec, barTop)

                measureChildView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }

            Layout2.IMAGE_TOP -> {
                topicTagMarginLayout.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                backgroundMarginLayout.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                measureChildView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                // The image attribution is under the image, so its height is used up before the
                // image's remaining space is computed.
                barTop += MarginLayout.utils.getOuterHeight(imageAttributionView)
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec,
                        usedWidth, heightMeasureSpec, barTop)
                barTop += MarginLayout.utils.getOuterHeight(publisherAttributionView)
                paywallMarginLayout.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, barTop)
                barTop += MarginLayout.utils.getOuterHeight(paywallIndicatorView)
                imageOrVideoMarginLayout.setMargins(0, 0, 0, 0)
                // A gallery leaves the 100 dp reserve free below the image. The image may then use
                // at most the rest.
                val availableHeight = if (isGalleryPost) height - barTop - itemBarHeight else height - barTop
                imageOrVideoView.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST)
                )
                hideOversizedVideoIcon()
                barTop += MarginLayout.utils.getOuterHeight(imageOrVideoView)
                setTitleTextSize(widthDp, heightDp, width, titleLength, height - barTop)
                measureChildWithMargins(titleView, widthMeasureSpec, usedWidth, heightMeasureSpec, barTop)
                // A measured height of 0 means the title got no room. The publisher attribution,
                // and then the paywall marker, are hidden to give their height back.
                if (titleView.measuredHeight == 0) {
                    // If we are short for space, try subtracting publisher attribution
                    barTop -= MarginLayout.utils.getOuterHeight(publisherAttributionView)
                    publisherAttributionView.visibility = View.GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, usedWidth, heightMeasureSpec, barTop)
                    if (titleView.measuredHeight == 0) {
                        // We're still short for space, try subtracting paywall
                        barTop -= MarginLayout.utils.getOuterHeight(paywallIndicatorView)
                        paywallIndicatorView.visibility = View.GONE
                        measureChildWithMargins(titleView, widthMeasureSpec, usedWidth, heightMeasureSpec, barTop)
                    }
                }
                barTop += MarginLayout.utils.getOuterHeight(titleView)

                // The excerpt is shown only if more than its minimum number of lines fits. For
                // example, with a line height of 40 and minLines of 2, more than 80 px must
                // remain.
                if (height - barTop > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setCornerOffsets(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, barTop)
                } else {
                    excerptView.visibility = View.GONE
                }
            }

            Layout2.IMAGE_RIGHT -> {
                topicTagMarginLayout.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                barTop += MarginLayout.utils.getOuterHeight(topicTagView)
                paywallMarginLayout.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, barTop)
                barTop += MarginLayout.utils.getOuterHeight(paywallIndicatorView)
                setTitleTextSize(widthDp, heightDp, width, titleLength, height - barTop)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, barTop)
                barTop += MarginLayout.utils.getOuterHeight(titleView)
                // The gap between the image and the text is put on the side facing the text, which
                // is mirrored for right to left.
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    imageOrVideoMarginLayout.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    imageOrVideoMarginLayout.setMargins(0, itemSpace, itemSpace, 0)
                }
                val unusedHeight = height - barTop
                val availableHeight = unusedHeight - imageOrVideoMarginLayout.topMargin - imageOrVideoMarginLayout.bottomMargin
                val unusedWidth = width - imageOrVideoMarginLayout.leftMargin - imageOrVideoMarginLayout.rightMargin
                // The image takes at most half the width, then shrinks if its scaled height would
                // be too tall. Example: 600 px wide with 20 px margins gives 580 and then 290. A
                // 400 by 300 image with 200 px available would be 290 × 300 / 400 = 217 tall, so
                // the width becomes 200 × 400 / 300 = 266.
                var availableWidth = unusedWidth / 2
                if (availableWidth * imageHeight / imageWidth > availableHeight) {
                    availableWidth = availableHeight * imageWidth / imageHeight
                }
                val imageTargetWidth = if (commonImageWidth == 0) availableWidth else commonImageWidth
                // Images 100 px wide or less are dropped. The media and its attribution are
                // hidden, and the text uses the full width.
                if (imageTargetWidth > 100) {
                    val imageWidthSpec = View.MeasureSpec.makeMeasureSpec(imageTargetWidth, View.MeasureSpec.AT_MOST)
                    var withUsedWidth = 0
                    // The attribution is measured first at the image width, so the image's height
                    // limit can leave room for it.
                    measureChildWithMargins(imageAttributionView, imageWidthSpec, withUsedWidth, heightMeasureSpec, barTop)
                    val imageSpec = View.MeasureSpec.makeMeasureSpec(imageTargetWidth, View.MeasureSpec.EXACTLY)
                    imageOrVideoView.measure(
                            imageSpec,
                            View.MeasureSpec.makeMeasureSpec(
                                    availableHeight - MarginLayout.utils.getOuterHeight(imageAttributionView),
                                    View.MeasureSpec.AT_MOST
                            )
                    )
                    hideOversizedVideoIcon()
                    usedWidth += MarginLayout.utils.getOuterWidth(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else {
                    usedWidth = 0
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }
                backgroundMarginLayout.setMargins(itemSpace, 0, itemSpace, itemSpace)
                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                // usedWidth is the media's outer width, so the publisher attribution fits beside
                // the image.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, usedWidth, heightMeasureSpec, barTop)
                barTop += MarginLayout.utils.getOuterHeight(publisherAttributionView)

                if (height - barTop > excerptView.lineHeight * excerptView.minLines) {
                    // The vertical value passed to the excerpt's top-right cutout is the media
                    // plus its attribution, minus the publisher attribution. That is how far the
                    // media reaches below the line where the excerpt starts. The width passed is
                    // the view width minus usedWidth and the excerpt's margins.
                    val excerptNegativeTopOffset = (MarginLayout.utils.getOuterHeight(imageOrVideoView) +
                            MarginLayout.utils.getOuterHeight(imageAttributionView) -
                            MarginLayout.utils.getOuterHeight(publisherAttributionView))
                    val excerptMarginLayout = excerptView.layoutParams as ViewGroup.MarginLayoutParams
                    excerptView.setCornerOffsets(FLStaticTextView.Corner.TOP_RIGHT,
                            width - usedWidth - excerptMarginLayout.leftMargin - excerptMarginLayout.rightMargin, excerptNegativeTopOffset)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, barTop)
                } else {
                    excerptView.visibility = View.GONE
                }
            }

            Layout2.NO_IMAGE -> {
                // These children are never shown without media, whatever bind set.
                videoIconView.visibility = View.GONE
                playbackDurationTextView.visibility = View.GONE
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, usedWidth, heightMeasureSpec, barTop)
                barTop += MarginLayout.utils.getOuterHeight(publisherAttributionView)
                setTitleTextSize(widthDp, heightDp, width, titleLength, height - barTop)
                measureChildWithMargins(titleView, widthMeasureSpec, usedWidth, heightMeasureSpec, barTop)
                barTop += MarginLayout.utils.getOuterHeight(titleView)

                paywallMarginLayout.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, barTop)
                barTop += MarginLayout.utils.getOuterHeight(paywallIndicatorView)
                topicTagMarginLayout.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                val topicTagHeight = MarginLayout.utils.getOuterHeight(topicTagView)
                barTop += topicTagHeight
                // If the tag makes the stack taller than the view, the tag is hidden and its
                // height given back.
                if (barTop > height) {
                    topicTagView.visibility = View.GONE
                    barTop -= topicTagHeight
                }
                if (height - barTop > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setCornerOffsets(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, barTop)
                } else if (topicTagView.visibility == View.VISIBLE && height - barTop + topicTagHeight > excerptView.lineHeight * excerptView.minLines) {
                    // If we can't fit the topic tag, but we can fit the excerpt, hide the tag.
                    topicTagView.visibility = View.GONE
                    excerptView.setCornerOffsets(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, barTop)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * onMeasure and onLayout each handle every value with a when, so adding a value means adding a
     * branch to both.
     */
    enum class Layout2 {
        NO_IMAGE,
        IMAGE_RIGHT,
        IMAGE_TOP,
        FULL_BLEED
    }

    companion object {

        /**
         * width and height are the space left for content, while fullBleedHeight is the whole view
         * height, all in pixels. The checks run in a fixed order: gallery, forced full bleed,
         * image presence and area, full bleed fit, image on top, then image on the right.
         */
        fun chooseLayout(
                width: Int, height: Int, fullBleedHeight: Int, item: FeedItem?, mustFullBleed: Boolean,
                canFullBleed: Boolean, isGalleryPost: Boolean,
        ): Layout2 {
            if (item == null) return Layout2.NO_IMAGE
            val scale = FlipboardManager.instance.resources2.displayMetrics.density
            val widthDp = (width / scale).toInt()
            val heightDp = (height / scale).toInt()

            // A gallery post takes priority over mustFullBleed.
            if (isGalleryPost) {
                return Layout2.IMAGE_TOP
            }

            if (mustFullBleed) {
                return Layout2.FULL_BLEED
            }

            val image = item.availableImage ?: return Layout2.NO_IMAGE
            // The item must cover at least 140 × 150 = 21000 square dp. For example, 150 by 130 dp
            // gives 19500 and shows no image.
            if (width == 0 || height == 0 || widthDp * heightDp < 140 * 150) {
                return Layout2.NO_IMAGE
            }

            val imageWidth = image.original_width
            val imageHeight = image.original_height
            if (imageWidth == 0 || imageHeight == 0) {
                return Layout2.NO_IMAGE
            }

            val fullBleedHeightDp = (fullBleedHeight / scale).toInt()
            // The dp reserved below a top image for the title: 80 for more than 30 characters, 40
            // for 4 to 30 characters, and 0 for shorter or missing titles.
            val titleLength = item.strippedTitle?.run {
                when {
                    length > 30 -> 80
                    length > 3 -> 40
                    else -> 0
                }
            } ?: 0
            // Height of the image when scaled to the item's width.
            val scaledImageHeight = imageHeight.toFloat() / imageWidth * width
            val scaledImageHeightDp = scaledImageHeight / scale

            // Compares the image's original pixel width with the item's dp width divided by 1.3.
            // For example, at 360 dp the image must be wider than about 277.
            val isWideImage = imageWidth > widthDp / 1.3
            val extraHeightDp = ((height - scaledImageHeight) / scale).toInt()
            // Full bleed when the scaled image fills most of the full bleed height.
            if (canFullBleed && scaledImageHeightDp / fullBleedHeightDp > 0.7 && isWideImage && (!image.isGraphic || item.inlineH264VideoItem != null)) {
                return Layout2.FULL_BLEED
            }

            // Image on top when the space below the image is enough for the title.
            if (extraHeightDp > titleLength &&
                    imageWidth > imageHeight &&
                    isWideImage) {
                return Layout2.IMAGE_TOP
            }
            // Image on the right when the item is tall enough and the image is not too narrow for it.
            if (heightDp < 180 || heightDp * (imageWidth.toFloat() / imageHeight) / widthDp <= 0.5f) {
                return Layout2.NO_IMAGE
            }
            return Layout2.IMAGE_RIGHT
        }

    }
}
