/*
 * Shows one feed item as a card with a title, excerpt, image or inline video, video icon and
 * duration, attribution row and paywall badge. bind fills each child from the item and shows or
 * hides it. onMeasure then picks the layout by comparing the given width with half the screen
 * width, and the layout setter restyles the children before they are measured. In full bleed the
 * media fills the card and the title and duration sit just above the bottom attribution. Otherwise
 * the media sits on top, followed by the paywall badge, title and excerpt. onLayout positions
 * children from the same layout field and the visibilities that measuring left.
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
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginLayout
import flipboard.gui.ViewBindings
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.AttributionSmall
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.res3.ColorRes
import app.res3.ColorRes2
import res.DimenRes
import app.res3.IdRes
import res.LayoutRes
import app.android.util.BottomSheetUtil as DisplayUtil
import app.android.util.getColorCompat
import app.android.util.getThemeDataValue
import app.android.util.setTextOrHide
import flipboard.util.AutoPlayUtils
import app.ads2.SocialHelper
import app.ads2.findActivity

/**
 * Card for a feed item: full bleed when wider than half the screen, otherwise with the image on top.
 */
class CardItemView(context: Context) : MarginLayout(context), ItemView {

    /**
     * Child views are looked up by id in the card_item layout, which init inflates into this view.
     */
    private val paywallIndicatorView: PaywallIndicatorView by ViewBindings.bindView(this, IdRes.card_item_paywall_indicator)
    private val titleView: TextView by ViewBindings.bindView(this, IdRes.card_item_title)
    private val excerptView: FLStaticTextView by ViewBindings.bindView(this, IdRes.card_item_excerpt)
    private val imageView: FLMediaViewGroup by ViewBindings.bindView(this, IdRes.card_item_image)
    private val videoView: FLFlippableVideoView by ViewBindings.bindView(this, IdRes.card_item_video)
    private val videoIconView: ImageView by ViewBindings.bindView(this, IdRes.card_item_video_icon)
    private val playbackDurationTextView: TextView by ViewBindings.bindView(this, IdRes.card_item_playback_duration)
    private val smallAttributionView: AttributionSmall by ViewBindings.bindView(this, IdRes.card_item_attribution)
    /**
     * Card margin as a float dimension, converted with toInt wherever it is applied to layout
     * params.
     */
    private val margin by ViewBindings.bindDimen(this, DimenRes.card_item_margin)

    /**
     * Reads as true only while the global auto-play switch is also on, so setting it alone does
     * not enable playback.
     */
    var allowAutoPlay = false
        get() {
            return field && AutoPlayUtils.isEnabled
        }

    val isCarouselCover: Boolean
        get() = false

    var homeCarouselCover = false

    private var useCroppedImages = false

    /**
     * Set on every bind with a non-null item; calling getItem before that throws, as lateinit
     * requires.
     */
    private lateinit var feedItem: FeedItem

    override fun getItem(): FeedItem = feedItem

    /**
     * Holds the section passed to bind, or the parent item when that is null.
     */
    private var section: Section? = null

    /**
     * Assigned on every onMeasure pass; the setter stores the value first, then restyles the
     * children for it.
     */
    private var layout = Layout.IMAGE_TOP
        set(value) {
            field = value
            val isFullBleed = (value == Layout.FULL_BLEED)

            // The attribution is only re-tinted when bind left it visible.
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(isFullBleed)
            }
            val imageLayoutParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
            val playbackDurationTextViewLayoutParams = playbackDurationTextView.layoutParams as ViewGroup.MarginLayoutParams
            val paywallIndicatorLayoutParams = paywallIndicatorView.layoutParams as ViewGroup.MarginLayoutParams
            if (isFullBleed) {
                // Reads the media visibility set in bind. With no media, full bleed gets a solid
                // background colour; with media, the card background is cleared and overlay
                // drawables go on the image and video foregrounds.
                if (imageOrVideoView.visibility == View.GONE) {
                    setBackgroundColor(context.getColorCompat(ColorRes2.card_item_full_bleed_background))
                } else {
                    background = null
                    imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, ColorRes2.card_item_image_overlay, null))
                    videoView.setForeground(ResourcesCompat.getDrawable(resources, ColorRes2.card_item_video_overlay, null))
                }
                // Full-bleed media spans edge to edge, while the duration keeps only a right
                // inset.
                imageLayoutParams.setMargins(0, 0, 0, 0)
                playbackDurationTextViewLayoutParams.setMargins(0, 0, margin.toInt(), 0)
                paywallIndicatorLayoutParams.width = LayoutParams.WRAP_CONTENT
            } else {
                background = null
                // Image-top media is inset by the margin on the left, top and right, with no
                // bottom gap.
                imageLayoutParams.setMargins(margin.toInt(), margin.toInt(), margin.toInt(), 0)
                playbackDurationTextViewLayoutParams.setMargins(0, 0, margin.toInt(), margin.toInt())
                paywallIndicatorLayoutParams.width = LayoutParams.MATCH_PARENT
            }
            // The paywall badge switches to its overlay style in full bleed and its small variant
            // in image-top.
            paywallIndicatorView.setOverlay(isFullBleed)
            paywallIndicatorView.useSmallVariant = !isFullBleed
            // The title's colour, typeface and pixel size all follow the layout, with a larger
            // serif face in full bleed.
            titleView.setTextColor(if (isFullBleed) context.getColorCompat(ColorRes2.card_item_full_bleed_title) else context.getThemeDataValue(
                    ColorRes.textPrimary))
            titleView.setTypeface(if (isFullBleed) FlipboardManager.instance.boldSerifTypeface else FlipboardManager.instance.boldTypeface)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(if (isFullBleed) DimenRes.card_item_title_text_size_large else DimenRes.card_item_title_text_size).toFloat())
            // The excerpt is hidden in full bleed; in image-top, onMeasure sets its visibility
            // again depending on whether media is shown.
            excerptView.setVisibility(if (isFullBleed) View.GONE else View.VISIBLE)
        }

    /**
     * Taps and long taps on the images are forwarded to the card's own click handling.
     */
    private val tapListener = OnClickListener { performClick() }
    private val longTapListener = OnLongClickListener { performLongClick() }

    /**
     * Resolves to the video only while bind has made it visible, otherwise to the image view, so
     * every measure and layout step targets whichever media is showing.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    enum class Layout {
        IMAGE_TOP,
        FULL_BLEED
    }

    init {
        View.inflate(context, LayoutRes.card_item, this)
    }

    fun isCompactAt(offset: Int): Boolean {
        return false
    }

    override fun setActionClickListener(component: Int, onClickListener: View.OnClickListener) {
        val slotView = getSlotView(component)
        slotView?.setOnClickListener(onClickListener)
    }

    fun getSlotView(component: Int): View? {
        return null
    }

    /**
     * Returns without change when the parent section or item is null, so an earlier binding stays
     * on screen.
     */
    override fun bind(section: Section?, parentItem: Section?, item: FeedItem?) {
        if (parentItem == null || item == null) return
        this.section = section ?: parentItem

        this.feedItem = item

        // The attribution row is hidden when it has nothing to show; tapping it opens the item's
        // detail view.
        smallAttributionView.bindItem(parentItem, item)
        smallAttributionView.visibility = if (smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        smallAttributionView.setOnClickListener { SocialHelper.openItemDetail(item, findActivity(), "layout_button") }

        titleView.apply {
            val title = item?.strippedTitle
            if (title.isNullOrBlank()) {
                visibility = View.GONE
            } else {
                text = title
                // Storyboard-section items get the black typeface on their title.
                if (item?.isStoryboardSection == true) {
                    typeface = FlipboardManager.instance.black
                }
                visibility = View.VISIBLE
            }
        }
        excerptView.apply {
            val excerpt = item?.strippedExcerptText
            if (excerpt.isNullOrBlank()) {
                visibility = View.GONE
            } else {
                // Passes the item's language together with the excerpt text.
                setTextInternal(excerpt, item?.language)
                visibility = View.VISIBLE
            }
        }
        // Inline H.264 video is played in place only when auto-play is allowed; otherwise the item
        // falls back to its image like any non-video item.
        item?.inlineH264VideoItem?.let {
            if (allowAutoPlay) {
                imageView.visibility = View.GONE
                videoView.apply {
                    visibility = View.VISIBLE
                    // Prefers the clip URL over the full H.264 URL.
                    videoUrl = it.videoClipURL ?: it.h264URL
                    // A zero width or height means the size is unknown, so the available image's
                    // original size is used instead, if there is one.
                    if (it.width != 0 && it.height != 0) {
                        setVideoSize(it.width, it.height)
                    } else {
                        item.availableImage?.let { img ->
                            setVideoSize(img.original_width, img.original_height)
                        }
                    }
                    setAutoPlay(allowAutoPlay)
                }
            } else {
                videoView.visibility = View.GONE
                item.availableImage?.let { img ->
                    imageView.visibility = View.VISIBLE
                    var images = (if (useCroppedImages) item.getCroppableImages(4) else listOf(img))
                    // Images are only handed to the image view when the list is non-empty; the
                    // view stays visible either way.
                    if (images.isNotEmpty()) {
                        imageView.setImages(images, tapListener, longTapListener)
                    }
                } ?: run {
                    imageView.visibility = View.GONE
                }
            }
        } ?: run {
            videoView.visibility = View.GONE
            item?.availableImage?.let { img ->
                imageView.visibility = View.VISIBLE
                var images = (if (useCroppedImages) item.getCroppableImages(4) else listOf(img))
                if (images.isNotEmpty()) {
                    imageView.setImages(images, tapListener, longTapListener)
                }
            } ?: run {
                imageView.visibility = View.GONE
            }
        }

        // The video icon is shown for inline H.264 or YouTube video, or when the item itself is
        // marked as video.
        val videoItem = item?.inlineH264OrYoutubeVideoItem ?: if (item?.isVideo == true) item else null
        videoItem?.let {
            videoIconView.visibility = View.VISIBLE
            val duration: Number? = it.duration
            // Only a positive duration is formatted, as minutes and seconds for 125 seconds; a
            // zero or missing duration hides the text.
            val durationText = duration?.takeIf { d -> d.toLong() > 0 }
                    ?.let { d -> DateUtils.formatElapsedTime(d.toLong()) }
            playbackDurationTextView.setTextOrHide(durationText)
        } ?: run {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }

        // The paywall badge appears only for paywalled items where neither the item nor its parent
        // group carries an ad.
        val noAd = item?.flintAd == null && (item?.parentGroup?.flintAd == null)
        paywallIndicatorView.visibility = if (noAd && item?.paywall == true) View.VISIBLE else View.GONE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val utils = MarginLayout
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val width = right - left
        val height = bottom - top

        // The media is laid out at the top left; the returned amount plus the top padding gives
        // the starting top for the image-top stack.
        val maybeTop = paddingTop + utils.layoutTop(imageOrVideoView, paddingTop, paddingLeft, width, Gravity.LEFT)
        // The video icon is centred inside the bounds the media has just received, so it must
        // follow the media's layout.
        utils.layoutCenter(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
        // The attribution is laid out against the bottom edge; maybeBottom is the line above it
        // that full-bleed text rests on.
        val maybeBottom = height - utils.layoutWithGravity(smallAttributionView, height, paddingLeft, width, Gravity.LEFT)

        when (layout) {
            Layout.FULL_BLEED -> {
                // In full bleed, the title and duration share the line above the attribution, on
                // the left and right, over the media.
                utils.layoutWithGravity(titleView, maybeBottom, paddingLeft, width, Gravity.LEFT)
                utils.layoutWithGravity(playbackDurationTextView, maybeBottom, paddingLeft, width, Gravity.RIGHT)
                // The paywall badge sits just above the title, measured from the title's top minus
                // its top margin.
                utils.layoutWithGravity(paywallIndicatorView, titleView.top - ((titleView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin
                            ?: 0), paddingLeft, width, Gravity.LEFT)
            }
            else -> {
                // In image-top, the duration sits at the bottom end of the media.
                utils.layoutWithGravity(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                var maybeTop = maybeTop
                // The paywall badge is centred below the media, then the title follows below it
                // and the excerpt below the title.
                maybeTop += utils.layoutTop(paywallIndicatorView, maybeTop, paddingLeft, width, Gravity.CENTER)
                utils.layoutTop(titleView, maybeTop, paddingLeft, width, Gravity.LEFT)
                utils.layoutTop(excerptView, titleView.bottom, paddingLeft, width, Gravity.LEFT)
            }
        }
    }

    /**
     * The card always takes the full size from both specs. For example, on a 1080 px wide screen a
     * 600 px spec gives full bleed, while 540 px gives image-top, because the test is strictly
     * greater than half.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val utils = MarginLayout
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getSize(heightMeasureSpec))

        val maxWidth = DisplayUtil.getScreenWidth()

        layout = if (View.MeasureSpec.getSize(widthMeasureSpec) > maxWidth / 2) {
            Layout.FULL_BLEED
        } else {
            Layout.IMAGE_TOP
        }

        // The icon is measured before the media so that hideOversizedVideoIcon can compare both
        // measured sizes. The attribution height is measured first so that it can be reserved
        // below the other children.
        measureChildView(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        val smallAttributionHeight = utils.measuredOuterHeight(smallAttributionView)
        when (layout) {
            Layout.FULL_BLEED -> {
                measureChildView(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)
                // No width or height is reported as used, so the full-bleed media may fill the
                // whole card behind the text.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideOversizedVideoIcon()

                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                // The title's width excludes the duration's outer width, and its height excludes
                // the attribution.
                measureChildWithMargins(titleView, widthMeasureSpec, utils.measuredOuterWidth(playbackDurationTextView), heightMeasureSpec, smallAttributionHeight)
            }
            else -> {
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, smallAttributionHeight)

                // Holds the height already taken by the attribution and the paywall badge, which
                // is reserved before the title.
                val imageHeight = smallAttributionHeight + utils.measuredOuterHeight(paywallIndicatorView)
                if (imageOrVideoView.visibility == View.VISIBLE) {
                    // With media present, the title is capped at two lines.
                    titleView.setMaxLines(2)
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, imageHeight)
                    val nextTop = imageHeight + utils.measuredOuterHeight(titleView)
                    // The media receives what remains after the attribution, badge and title. For
                    // example, with an 800 px card, a 60 px attribution, no badge and a 120 px
                    // title, it gets 620 px before padding and margins.
                    measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, nextTop)
                    hideOversizedVideoIcon()
                    measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                    // Media and excerpt are never shown together in image-top.
                    excerptView.visibility = View.GONE

                } else {
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, imageHeight)
                    val nextTop = imageHeight + utils.measuredOuterHeight(titleView)
                    // Without media, the duration is hidden and the excerpt takes the height below
                    // the title.
                    playbackDurationTextView.visibility = View.GONE
                    excerptView.visibility = View.VISIBLE
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, nextTop)
                }
            }
        }
    }

    /**
     * Hides the video icon when it is wider or taller than 80% of the image or video.
     */
    private fun hideOversizedVideoIcon() {
        // Returns early when bind has already hidden the icon.
        if (videoIconView.visibility == View.GONE) return
        val imageWidth = imageOrVideoView.measuredWidth
        val imageHeight = imageOrVideoView.measuredHeight
        val iconWidth = videoIconView.measuredWidth
        val iconHeight = videoIconView.measuredHeight
        // For example, a 90 px icon on a 100 px wide image exceeds 80 px and is hidden.
        if (iconWidth > imageWidth * 0.8f || iconHeight > imageHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * The card is its own item view.
     */
    override fun getView() = this
}
