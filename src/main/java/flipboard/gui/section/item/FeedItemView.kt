/*
 * Renders one feed item as a custom view group: title, excerpt, an optional image with caption, an
 * attribution block, and flip and overflow buttons, arranged in one of six layouts chosen at
 * measure time. bind fills the inflated child views from the item and keeps the item. onMeasure
 * reads that stored item, sizes the title text, picks an ImageLayout from the available space, the
 * image's original size and the full-bleed flags, and measures children in an order where later
 * ones subtract the space of earlier ones. onLayout then positions the children using the layout
 * that the last measure pass saved in imageLayout. bind must have run with a non-null section and
 * item before the first measure pass, because the item is held in a lateinit property; visibility
 * and margins set while measuring carry over into layout.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.android.util.getThemeDataValue
import app.android.util.setTextOrHide

import app.ads2.ShareUtils
import app.ads2.findActivity

import res.R

import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginLayout
import flipboard.gui.ViewBindings
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.FeedItemLessLikeThisOptions
import flipboard.gui.section.SectionCoverUtil
import flipboard.gui.setMargins
import flipboard.model.FeedItem
import flipboard.service.Section

import java.util.Locale

/**
 * Displays a feed item with a title, image and excerpt.
 */
class FeedItemView(context: Context) : MarginLayout(context), ItemView {
    // Forces one of the full-bleed image layouts.
    var mustFullBleed: Boolean = false

    // Together with mustFullBleed, selects the one-up full-bleed layout.
    private var oneUp: Boolean = false

    /**
     * Set only by bind when both section and item are non-null; getItem and onMeasure read it, so
     * reading it before such a bind throws because the property is lateinit.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Each child view is resolved by id through a ViewBindings delegate against the feed_item_view
     * layout inflated in init.
     */
    private val excerptTextView: FLStaticTextView by ViewBindings.bindView(this, R.id.feed_item_excerpt)
    private val imageView: FLMediaViewGroup by ViewBindings.bindView(this, R.id.feed_item_image)
    private val imageAttributionTextView: TextView by ViewBindings.bindView(this, R.id.feed_item_image_attribution)
    private val titleTextView: TextView by ViewBindings.bindView(this, R.id.feed_item_title)
    private val buttonsContainerView: ViewGroup by ViewBindings.bindView(this, R.id.feed_item_buttons)
    private val flipButton: FLChameleonImageView by ViewBindings.bindView(this, R.id.feed_item_flip_button)
    private val overflowButton: FLChameleonImageView by ViewBindings.bindView(this, R.id.feed_item_overflow_button)
    private val attributionView: AttributionTablet by ViewBindings.bindView(this, R.id.feed_item_attribution)

    /**
     * Chosen in onMeasure and replayed in onLayout; NO_IMAGE also covers the case where the view
     * or the image's original size is not positive.
     */
    private enum class ImageLayout {
        NO_IMAGE, FULL_BLEED, FULL_BLEED_ONE_UP, IMAGE_TOP, IMAGE_RIGHT, IMAGE_RIGHT_FULL_HEIGHT
    }

    /**
     * Spacing used as child margins in every image layout and as the gutter subtracted from the
     * width before it is split in half.
     */
    private val gap: Int by ViewBindings.bindDimen(this, R.dimen.item_spacing)
    /**
     * Resolved from the theme attribute in init and used as the title color in every layout except
     * FULL_BLEED, which uses colorTitleInverted over the image overlay.
     */
    private val titleColor: Int
    private val colorTitleInverted: Int by ViewBindings.bindColor(this, R.color.title_inverted)
    /**
     * Handed to the image group so that taps and long presses on the images are reported as clicks
     * on this whole view.
     */
    private val onClickListener = View.OnClickListener { v -> performClick() }
    private val onLongClickListener = View.OnLongClickListener { v -> performLongClick() }

    /**
     * Written at the end of layout selection in onMeasure and read by onLayout; starts as
     * NO_IMAGE.
     */
    private var imageLayout: ImageLayout = ImageLayout.NO_IMAGE

    /**
     * Reads the title color, inflates the children into this view, then applies the same
     * item_padding on all four sides; clipToPadding is off so children placed into the padding,
     * such as the full-bleed image laid out at 0,0, still draw.
     */
    init {
        titleColor = context.getThemeDataValue(R.attr.itemTitleColor)
        LayoutInflater.from(context).inflate(R.layout.feed_item_view, this)
        val margin = resources.getDimensionPixelSize(R.dimen.item_padding)
        setPadding(margin, margin, margin, margin)
        clipToPadding = false
    }

    /**
     * Takes effect only when mustFullBleed is true, where it picks FULL_BLEED_ONE_UP over
     * FULL_BLEED on the next measure pass.
     */
    fun setOneUp(oneUp: Boolean) {
        this.oneUp = oneUp
    }

    /**
     * Casts without a check, so every child passed in must carry MarginLayoutParams.
     */
    private fun getMarginLayoutParams(view: View): MarginLayoutParams {
        return view.layoutParams as MarginLayoutParams
    }

    /**
     * Only component 0 maps to a view (the flip button); for any other component findActionView
     * returns null and the listener is dropped.
     */
    override fun setActionClickListener(component: Int, listener: OnClickListener) {
        findActionView(component)?.setOnClickListener(listener)
    }

    /**
     * Throws if no bind call has stored an item yet.
     */
    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * Returns without changing anything if section or item is null, which leaves the previous item
     * and views in place. Otherwise it stores the item, sets layout direction from the item's
     * language, fills the title, excerpt and images, and wires the overflow button; all
     * size-dependent work is left to onMeasure.
     */
    override fun bind(topic: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }
        feedItem = item
        // The flag is applied to this view and to both text views, so items in right-to-left
        // languages lay out and align from the right.
        val rtlFlag = ShareUtils.getRtlFlag(item.language)
        setLayoutDirection(rtlFlag)
        titleTextView.layoutDirection = rtlFlag
        excerptTextView.layoutDirection = rtlFlag
        titleTextView.setTextOrHide(item.strippedTitle)
        // The excerpt falls back from the stripped excerpt to the primary item's plain text, then
        // to an empty string, which takes the hidden branch below.
        val excerpt = StringBuilder(item.strippedExcerptText ?: item.primaryItem.plainText ?: "")
        if (excerpt.isNullOrBlank()) {
            excerptTextView.visibility = View.GONE
        } else {
            val authorAndSource = SectionCoverUtil.getAuthorAndSource(section, item)
            if (!authorAndSource.isNullOrBlank()) {
                // Prefixes the author and source with a bullet separator; for an excerpt "Rain
                // expected" and author text "X", the shown text is "X • Rain expected".
                excerpt.insert(0, "$authorAndSource \u2022 ")
            }
            // Passes the item's language along with the text.
            excerptTextView.setTextInternal(excerpt.toString(), item.language)
            excerptTextView.visibility = View.VISIBLE
        }
        val image = item.availableImage
        if (image != null) {
            // The croppable list is preferred; when it is empty, the single available image is
            // shown instead.
            val croppableImages = item.getCroppableImages(4)
            imageView.setImages(
                if (croppableImages.isNotEmpty()) croppableImages else listOf(
                    image
                ), onClickListener, onLongClickListener
            )
            imageView.visibility = View.VISIBLE
            // The caption is upper-cased with the default locale before it is set.
            imageAttributionTextView.setTextOrHide(item.imageAttribution?.uppercase(Locale.getDefault()))
        } else {
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = GONE
        }
        attributionView.bind(section, item)
        // The flip button shows only when the item allows its link to be shared.
        flipButton.visibility = if (item.canShareLink) View.VISIBLE else View.GONE
        // The listener captures this bind's item and section, so the menu refers to the most
        // recently bound item.
        overflowButton.setOnClickListener { v ->
            FeedItemLessLikeThisOptions.showOverflowMenu(
                findActivity(), overflowButton, item, section, isOverflowMenu = true
            )
        }
    }

    /**
     * Reports only the mustFullBleed flag, not the layout that onMeasure actually chose.
     */
    override fun isFullBleed(): Boolean {
        return mustFullBleed
    }

    /**
     * Always claims the full sizes from both specs, whatever their mode. Each pass sets the title
     * size, chooses imageLayout, restores image visibility, resets margins, then measures the
     * children for the chosen layout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val maxWidth: Int = widthSize - paddingLeft - paddingRight
        val maxHeight: Int = heightSize - paddingTop - paddingBottom
        val density: Float = resources.displayMetrics.density
        // The thresholds below are in dp, so the padded pixel size is divided by density.
        val dpWidth: Float = maxWidth / density
        val dpHeight: Float = maxHeight / density
        val titleLength: Int = titleTextView.text.length
        // Small wins when the area is narrow or short or the title is long. Large needs a wide
        // area, enough height and a short title. Anything else is medium. For example, 600x300 dp
        // with a 40-character title gives large, while 320x400 dp with 80 characters gives medium.
        val titleStyleId =
            if (dpWidth < 300f || dpHeight < 271f || titleLength > 100) R.dimen.title_text_size_small else if (dpWidth > 500f && dpHeight > 271f && titleLength < 60) R.dimen.title_text_size_large else R.dimen.title_text_size_medium
        titleTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleStyleId)
                .toFloat()
        )

        // Choose the appropriate ImageLayout
        val feedItem = getItem()
        val image = feedItem.availableImage
        val imageLayout: ImageLayout
        // An image layout is chosen only when the padded area and the image's original width and
        // height are all positive. Otherwise the layout is NO_IMAGE, so the image!! in the
        // IMAGE_RIGHT branch is reached only with a non-null image.
        if (maxWidth > 0 && maxHeight > 0 && image != null && image.original_width > 0 && image.original_height > 0) {
            if (mustFullBleed) {
                imageLayout = if (oneUp) ImageLayout.FULL_BLEED_ONE_UP else ImageLayout.FULL_BLEED
            } else {
                val imageWidth = image.original_width
                val imageHeight = image.original_height
                val imageAspectRatio: Float = imageWidth.toFloat() / imageHeight
                val viewAspectRatio = maxWidth.toFloat() / maxHeight
                // True when the view's width-to-height ratio is more than twice the image's; for a
                // 1000x400 view and a 400x800 image, 2.5 / 0.5 = 5, so the full-height layout is a
                // candidate.
                val fullHeightImage = viewAspectRatio / imageAspectRatio > 2f
                // Height left after scaling the image to the full padded width; a 1200x800 image
                // in a 600x900 area scales to 400 high, leaving 500.
                val remainingHeightWithoutText = maxHeight - imageHeight * maxWidth / imageWidth.toFloat()
                // Image-on-top needs more than 240 dp left over, a landscape image, and an image
                // wider than a third of the padded width. At density 2, the 500 px above is 250
                // dp, so a 1200x800 image goes on top. The top check takes precedence over full
                // height.
                val imageTop = remainingHeightWithoutText / density > 240f && imageWidth > imageHeight && imageWidth > maxWidth / 3f
                imageLayout = if (imageTop) ImageLayout.IMAGE_TOP else if (fullHeightImage) ImageLayout.IMAGE_RIGHT_FULL_HEIGHT else ImageLayout.IMAGE_RIGHT
            }
        } else {
            imageLayout = ImageLayout.NO_IMAGE
        }
        this.imageLayout = imageLayout
        // Visibility is restored on every pass because the IMAGE_RIGHT branch can hide the image
        // and its caption on an earlier pass; the caption is shown only if it has text.
        if (image != null) {
            imageView.visibility = View.VISIBLE
            imageAttributionTextView.visibility = if (imageAttributionTextView.text.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        // Reset the margins; each layout sets its own below
        getMarginLayoutParams(titleTextView).setMargins(0, 0, 0, 0)
        getMarginLayoutParams(excerptTextView).setMargins(0, 0, 0, 0)
        getMarginLayoutParams(buttonsContainerView).setMargins(0, 0, 0, 0)
        val utils = MarginLayout
        when (this.imageLayout) {
            ImageLayout.NO_IMAGE -> {
                // [Title----------------------][><]
                // [---Attribution------------------]
                // [Excerpt-------------------------]
                attributionView.setInverted(false)
                // Every branch calls setLikedState on both buttons: with true in the three layouts
                // that set the image_overlay foreground, and with false in the other three.
                ShareUtils.setLikedState(flipButton, false, false)
                ShareUtils.setLikedState(overflowButton, false, false)
                titleTextView.setTextColor(this.titleColor)
                getMarginLayoutParams(buttonsContainerView).setMargins(gap, 0, 0, 0)

                // Measure the buttons first
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // Title begins near the top left. Use the excluded ends to fit it next to the buttons.
                measureChildWithMargins(
                    titleTextView, widthMeasureSpec, utils.widthWithMargins(buttonsContainerView),
                    heightMeasureSpec, 0
                )
                measureChildView(attributionView, widthMeasureSpec, heightMeasureSpec)
                // The excerpt starts below the taller of the title and buttons, plus the
                // attribution, matching how onLayout stacks them.
                val heightUsed = utils.heightWithMargins(buttonsContainerView)
                    .coerceAtLeast(utils.heightWithMargins(titleTextView)) + utils.heightWithMargins(attributionView)

                // Excerpt begins under the attribution.
                measureChildWithMargins(
                    excerptTextView, widthMeasureSpec, 0,
                    heightMeasureSpec, heightUsed
                )
            }
            // The image is measured against the full widthSize rather than the padded width, so it
            // spans edge to edge, and may take up to four fifths of the height, e.g. 800 of 1000
            // px.
            ImageLayout.FULL_BLEED -> {
                // Full bleed image overlay
                imageView.setMediaViewGroupForeground(
                    ContextCompat.getDrawable(
                        context,
                        R.color.image_overlay
                    )
                )
                attributionView.setInverted(true)
                ShareUtils.setLikedState(flipButton, true, false)
                ShareUtils.setLikedState(overflowButton, true, false)
                titleTextView.setTextColor(colorTitleInverted)
                getMarginLayoutParams(excerptTextView).topMargin = gap
                getMarginLayoutParams(buttonsContainerView).setMargins(gap, 0, 0, gap)

                // Fill the width with the image, then overlay the title and attribution
                utils.measureView(
                    imageView, MeasureSpec.makeMeasureSpec(
                        widthSize, MeasureSpec.EXACTLY
                    ), MeasureSpec.makeMeasureSpec(heightSize * 4 / 5, MeasureSpec.AT_MOST)
                )
                measureChildView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                // The excerpt is limited to the height left under the image and its caption, with
                // the bottom padding also reserved.
                var heightUsed = utils.heightWithMargins(imageView) + utils.heightWithMargins(imageAttributionTextView)
                utils.measureViewWithMargins(
                    excerptTextView, MeasureSpec.makeMeasureSpec(
                        maxWidth, MeasureSpec.EXACTLY
                    ), 0, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST), heightUsed + paddingBottom
                )

                // The attribution box sits beside the buttons. Title goes above the attribution box.
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // The attribution gets the width left after the buttons, since onLayout puts the
                // two side by side on the image's bottom edge.
                measureChildWithMargins(
                    attributionView, widthMeasureSpec, utils.widthWithMargins(buttonsContainerView),
                    heightMeasureSpec, 0
                )
                // The title is measured without any reserved height because it overlays the image
                // above the attribution row.
                measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            // The heights of the attribution and title are subtracted from the height the image
            // may take, leaving room for the text that onLayout places under the image.
            ImageLayout.FULL_BLEED_ONE_UP -> {
                // Full bleed image overlay
                imageView.setMediaViewGroupForeground(
                    ContextCompat.getDrawable(
                        context,
                        R.color.image_overlay
                    )
                )
                attributionView.setInverted(false)
                ShareUtils.setLikedState(flipButton, true, false)
                ShareUtils.setLikedState(overflowButton, true, false)
                titleTextView.setTextColor(titleColor)
                getMarginLayoutParams(titleTextView).topMargin = gap
                getMarginLayoutParams(excerptTextView).topMargin = gap
                getMarginLayoutParams(buttonsContainerView).bottomMargin = gap

                // Attribution and title are measured for half of the width
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Half of the padded width after the gap: with maxWidth 1000 and gap 20, each
                // column is exactly 490 px.
                val halfGap = (maxWidth - gap) / 2
                val halfWidthSpec = MeasureSpec.makeMeasureSpec(halfGap, MeasureSpec.EXACTLY)
                utils.measureView(attributionView, halfWidthSpec, heightMeasureSpec)
                var heightUsed = utils.heightWithMargins(attributionView)
                utils.measureViewWithMargins(titleTextView, halfWidthSpec, 0, heightMeasureSpec, heightUsed)
                heightUsed += utils.heightWithMargins(titleTextView)

                // Image fills in from left to right, edge to edge
                utils.measureViewWithMargins(
                    imageView,
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    0,
                    heightMeasureSpec,
                    heightUsed
                )

                // Image attribution and excerpt share the height left under the image
                val heightRemaining = heightSize - utils.heightWithMargins(imageView) - paddingBottom
                // The height under the image is an upper bound for the caption and excerpt
                // together; for example, 1000 total minus a 600 image minus 20 bottom padding
                // leaves 380.
                val remainingHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightRemaining, MeasureSpec.AT_MOST)
                utils.measureView(imageAttributionTextView, halfWidthSpec, remainingHeightMeasureSpec)
                val layoutRightHeightUsed = utils.heightWithMargins(imageAttributionTextView)
                // The excerpt gets the remaining height minus the caption's height.
                utils.measureViewWithMargins(excerptTextView, halfWidthSpec, 0, remainingHeightMeasureSpec, layoutRightHeightUsed)
            }
            // The image is measured to the padded width and at most three fifths of the padded
            // height; each following child subtracts the running heightUsed.
            ImageLayout.IMAGE_TOP -> {
                // [Image]
                // [Image Attribution]
                // [---Title-----------][><]
                // [-- Attribution -- -- --]
                // [Excerpt----------------]
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ShareUtils.setLikedState(flipButton, false, false)
                ShareUtils.setLikedState(overflowButton, false, false)
                titleTextView.setTextColor(titleColor)
                getMarginLayoutParams(titleTextView).topMargin = gap
                // The buttons also get a top gap, so they line up with the title's top margin.
                getMarginLayoutParams(buttonsContainerView).setMargins(gap, gap, 0, 0)
                utils.measureView(
                    imageView, MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxHeight * 3 / 5, MeasureSpec.AT_MOST)
                )
                measureChildView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                var heightUsed = utils.heightWithMargins(imageView) + utils.heightWithMargins(imageAttributionTextView)

                // The attribution box is measured under the image. Title and buttons follow (buttons on the right).
                measureChildWithMargins(
                    attributionView, widthMeasureSpec, 0,
                    heightMeasureSpec, heightUsed
                )
                heightUsed += utils.heightWithMargins(attributionView)
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(
                    titleTextView, widthMeasureSpec, utils.widthWithMargins(buttonsContainerView),
                    heightMeasureSpec, heightUsed
                )

                // Excerpt goes under the title or buttons
                heightUsed += utils.heightWithMargins(buttonsContainerView).coerceAtLeast(utils.heightWithMargins(titleTextView))
                measureChildWithMargins(
                    excerptTextView, widthMeasureSpec, 0,
                    heightMeasureSpec, heightUsed
                )
            }
            // The title row and attribution are measured first. The image is then fitted into half
            // the width after the gap and into the height they leave, and the excerpt is told to
            // flow around it.
            ImageLayout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ShareUtils.setLikedState(flipButton, false, false)
                ShareUtils.setLikedState(overflowButton, false, false)
                titleTextView.setTextColor(titleColor)
                getMarginLayoutParams(buttonsContainerView).setMargins(gap, 0, 0, 0)
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // Attribution is measured first
                measureChildView(attributionView, widthMeasureSpec, heightMeasureSpec)
                var heightUsed = utils.heightWithMargins(attributionView)

                // Title goes beside the buttons
                measureChildWithMargins(
                    titleTextView, widthMeasureSpec, utils.widthWithMargins(buttonsContainerView),
                    heightMeasureSpec, heightUsed
                )
                heightUsed += utils.heightWithMargins(buttonsContainerView).coerceAtLeast(utils.heightWithMargins(titleTextView))
                // With maxWidth 620 and gap 20, the image area is 300 wide.
                val imageAreaWidth = (maxWidth - gap) / 2
                val imageAreaHeight = maxHeight - heightUsed
                val imageMaxWidth = imageAreaWidth.toFloat()
                val imageMaxHeight = imageAreaHeight.toFloat()
                val aspectRatio: Float = image!!.aspectRatio()
                val finalImageWidth: Int
                val finalImageHeight: Int
                // Fit by aspect ratio. In a 300x200 area (ratio 1.5), a 2.0 image is width-bound
                // at 300 by 150, while a 0.5 image is height-bound at 200 high and 100 wide.
                if (aspectRatio >= imageMaxWidth / imageMaxHeight) {
                    finalImageWidth = imageMaxWidth.toInt()
                    finalImageHeight = (imageMaxWidth / aspectRatio).toInt()
                } else {
                    finalImageHeight = imageMaxHeight.toInt()
                    finalImageWidth = (imageMaxHeight * aspectRatio).toInt()

                    // Hide image and image attribution when they're less than 120px wide
                    if (finalImageWidth < 120) {
                        // Only the height-bound case can hide them: the 100 px-wide example above
                        // is under 120 px, so the image and caption are set GONE, though the image
                        // is still measured below.
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }

                // Image goes on the right, sized to fit the remaining space
                utils.measureView(
                    imageView, MeasureSpec.makeMeasureSpec(finalImageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(finalImageHeight, MeasureSpec.EXACTLY)
                )
                // Measured size including margins, used for the caption's width bound and for the
                // excerpt's corner offsets.
                val imageRight = utils.widthWithMargins(imageView)
                val imageDown = utils.heightWithMargins(imageView)

                // Image attribution goes under the image, no wider than it
                utils.measureViewWithMargins(
                    imageAttributionTextView,
                    MeasureSpec.makeMeasureSpec(imageRight, MeasureSpec.AT_MOST),
                    0,
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST),
                    heightUsed + imageDown
                )
                // Gives the excerpt its top-right corner offsets: the padded width minus the gap
                // and image width, and the height of the image plus its caption.
                excerptTextView.setCornerOffsets(
                    FLStaticTextView.Corner.TOP_RIGHT, maxWidth - (gap + imageRight),
                    imageDown + utils.heightWithMargins(imageAttributionTextView)
                )

                // The excerpt goes under the title or buttons and wraps around the image
                measureChildWithMargins(
                    excerptTextView, widthMeasureSpec, 0,
                    heightMeasureSpec, heightUsed
                )
            }
            // The image column on the right takes at most half the width after the gap. The
            // caption is measured first so that its height stays free below the image.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(
                    ContextCompat.getDrawable(
                        context,
                        R.color.image_overlay
                    )
                )
                attributionView.setInverted(false)
                ShareUtils.setLikedState(flipButton, true, false)
                ShareUtils.setLikedState(overflowButton, true, false)
                titleTextView.setTextColor(titleColor)
                getMarginLayoutParams(buttonsContainerView).setMargins(0, gap, gap, 0)
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // Image and image attribution take at most half of the width
                val halfWidthSpec = MeasureSpec.makeMeasureSpec(
                    (maxWidth - gap) / 2,
                    MeasureSpec.AT_MOST
                )
                val fullHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                utils.measureView(imageAttributionTextView, halfWidthSpec, fullHeightSpec)
                utils.measureViewWithMargins(imageView, halfWidthSpec, 0, fullHeightSpec, utils.heightWithMargins(imageAttributionTextView))

                // Attribution and text go in the left side. Their width is the full width minus the image.
                val attrWidth = utils.widthWithMargins(imageView)
                // The caption is measured a second time, now no wider than the image's measured
                // width, since onLayout puts it at the bottom right under the image column.
                utils.measureView(
                    imageAttributionTextView,
                    MeasureSpec.makeMeasureSpec(attrWidth, MeasureSpec.AT_MOST),
                    fullHeightSpec
                )
                // The attribution, title and excerpt each exclude the image width plus the gap,
                // and they stack by the running heightUsed.
                measureChildWithMargins(attributionView, widthMeasureSpec, gap + attrWidth, heightMeasureSpec, 0)
                var heightUsed: Int = utils.heightWithMargins(attributionView)
                measureChildWithMargins(
                    titleTextView, widthMeasureSpec, gap + attrWidth,
                    heightMeasureSpec, heightUsed
                )
                heightUsed += utils.heightWithMargins(titleTextView)
                measureChildWithMargins(
                    excerptTextView, widthMeasureSpec, gap + attrWidth,
                    heightMeasureSpec, heightUsed
                )
            }
        }
        // The final size is taken from the spec sizes regardless of mode, so an UNSPECIFIED spec
        // carrying size 0 yields a zero-sized view.
        setMeasuredDimension(widthSize, heightSize)
    }

    /**
     * Replays the imageLayout chosen by the last onMeasure. contentWidth and contentHeight are the
     * right and bottom edges inside the padding, in local coordinates, not widths; topPad advances
     * by the value each MarginLayout layout call returns.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftPad = paddingLeft
        var topPad = paddingTop
        val contentWidth = right - left - paddingRight
        val contentHeight = bottom - top - paddingBottom
        val utils = MarginLayout
        when (imageLayout) {
            ImageLayout.NO_IMAGE -> {
                // Title and buttons share the top row, then attribution and excerpt follow
                topPad += Math.max(
                    utils.layoutChild(titleTextView, topPad, leftPad, contentWidth, Gravity.START),
                    utils.layoutChild(buttonsContainerView, topPad, leftPad, contentWidth, Gravity.END)
                )
                topPad += utils.layoutChild(attributionView, topPad, leftPad, contentWidth, Gravity.CENTER_HORIZONTAL)
                utils.layoutChild(excerptTextView, topPad, leftPad, contentWidth, Gravity.CENTER_HORIZONTAL)
            }
            // The image is placed at the view's origin, ignoring padding, which clipToPadding set
            // to false lets it draw into.
            ImageLayout.FULL_BLEED -> {
                // Full bleed image overlay

                // The image spans the full width
                val imageBottom = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageBottom)

                // The attribution box and buttons sit on the bottom edge of the image. Title goes above them.
                topPad = imageBottom - Math.max(
                    utils.layoutChildAbove(attributionView, imageBottom, leftPad, contentWidth, Gravity.START),
                    utils.layoutChildAbove(buttonsContainerView, imageBottom, leftPad, contentWidth, Gravity.END)
                )
                // The title sits directly above the taller of the attribution and button rows
                // resting on the image's bottom edge.
                utils.layoutChildAbove(titleTextView, topPad, leftPad, contentWidth, Gravity.START)

                // The text begins right under the image.
                topPad = imageBottom + utils.layoutChild(imageAttributionTextView, imageBottom, leftPad, contentWidth, Gravity.END)
                // The excerpt begins under the image caption, which itself starts at the image
                // bottom.
                utils.layoutChild(excerptTextView, topPad, leftPad, contentWidth, Gravity.CENTER_HORIZONTAL)
            }
            ImageLayout.FULL_BLEED_ONE_UP -> {
                // Full bleed image overlay

                // The image spans the full width at the top
                val imageBottom = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageBottom)

                // Buttons sit on the bottom edge of the image. Title and attribution go under the image on the left,
                // image attribution and excerpt on the right.
                utils.layoutChildAbove(buttonsContainerView, imageBottom, leftPad, contentWidth, Gravity.END)
                // Left column: the title starts at the image bottom, and the attribution goes
                // under it.
                topPad = imageBottom + utils.layoutChild(titleTextView, imageBottom, leftPad, contentWidth, Gravity.START)
                utils.layoutChild(attributionView, topPad, leftPad, contentWidth, Gravity.START)
                // The right column restarts from the image bottom, with the caption and then the
                // excerpt, both end-aligned.
                topPad = imageBottom + utils.layoutChild(imageAttributionTextView, imageBottom, leftPad, contentWidth, Gravity.END)
                utils.layoutChild(excerptTextView, topPad, leftPad, contentWidth, Gravity.END)
            }
            // Stacks from top to bottom: image, caption, the taller of title and buttons,
            // attribution, excerpt.
            ImageLayout.IMAGE_TOP -> {
                // The image goes above everything else.
                topPad += utils.layoutChild(imageView, topPad, leftPad, contentWidth, Gravity.CENTER_HORIZONTAL)
                topPad += utils.layoutChild(imageAttributionTextView, topPad, leftPad, contentWidth, Gravity.END)

                // The title is under the image attribution box, left aligned.
                // The buttons are in the same place. Find the bounds of both and layout accordingly.
                topPad += Math.max(
                    utils.layoutChild(titleTextView, topPad, leftPad, contentWidth, Gravity.START),
                    utils.layoutChild(buttonsContainerView, topPad, leftPad, contentWidth, Gravity.END)
                )
                topPad += utils.layoutChild(attributionView, topPad, leftPad, contentWidth, Gravity.CENTER_HORIZONTAL)
                utils.layoutChild(excerptTextView, topPad, leftPad, contentWidth, Gravity.CENTER_HORIZONTAL)
            }
            // The excerpt and image start at the same top, which the corner offsets given in
            // onMeasure assume when keeping the excerpt clear of the image.
            ImageLayout.IMAGE_RIGHT -> {
                // Title and buttons share the top row. The attribution box goes under them.
                topPad += Math.max(
                    utils.layoutChild(titleTextView, topPad, leftPad, contentWidth, Gravity.START),
                    utils.layoutChild(buttonsContainerView, topPad, leftPad, contentWidth, Gravity.END)
                )
                topPad += utils.layoutChild(attributionView, topPad, leftPad, contentWidth, Gravity.CENTER_HORIZONTAL)

                // The excerpt goes under the attribution box
                utils.layoutChild(excerptTextView, topPad, leftPad, contentWidth, Gravity.CENTER_HORIZONTAL)

                // The image goes on the right beside the excerpt, with its attribution below it.
                topPad += utils.layoutChild(imageView, topPad, leftPad, contentWidth, Gravity.END)
                // The caption goes under the image because topPad was advanced by the image's
                // height.
                utils.layoutChild(imageAttributionTextView, topPad, leftPad, contentWidth, Gravity.END)
            }
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                // Title, attribution and excerpt stack on the left.
                val titleBottom = utils.layoutChild(titleTextView, topPad, leftPad, contentWidth, Gravity.START) + topPad
                val attributionBottom = titleBottom + utils.layoutChild(attributionView, titleBottom, leftPad, contentWidth, Gravity.START)
                utils.layoutChild(excerptTextView, attributionBottom, leftPad, contentWidth, Gravity.START)

                // Image and buttons align to the top right; the image attribution sits at the bottom right.
                utils.layoutChild(imageView, topPad, leftPad, contentWidth, Gravity.END)
                // The caption is laid out above the bottom content edge rather than directly under
                // the image.
                utils.layoutChildAbove(imageAttributionTextView, contentHeight, leftPad, contentWidth, Gravity.END)
                utils.layoutChild(buttonsContainerView, topPad, leftPad, contentWidth, Gravity.END)
            }
        }
    }

    /**
     * Maps an action component to its view: 0 is the flip button, and any other value gives none.
     */
    fun findActionView(component: Int): View? {
        return if (component == 0) flipButton else null
    }

    /**
     * Always reports the offset change as not handled.
     */
    override fun onPageOffsetChange(offset: Int): Boolean {
        return false
    }

    override fun getView(): FeedItemView {
        return this
    }

    companion object
}
