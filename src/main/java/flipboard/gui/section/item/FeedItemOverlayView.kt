/*
 * Renders a feed item as an optional full-size backdrop image with overlay views, either images or
 * text, placed according to the item's overlay customizations. Callers set the layout bounds and
 * page index before bind, because setOverlays reads pageIndex, topOffset and availableHeight as it
 * builds each child, and later changes never move children already added. Overlay margins scale by
 * the available height relative to BottomSheetUtil's reference height. Overlay images are kept in
 * mediaViews so carousel activation can toggle them, and overlays with a click-out URL route taps
 * through onOverlayClick.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.android.util.BottomSheetUtil
import app.android.util.getColorCompat
import app.ads.ImageFitChecker
import app.ads2.ImageManager
import app.ads2.findActivity
import res.ColorRes
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.CarouselItem
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section

/**
 * A view that only displays FeedItems with Overlay customizations.
 */
class FeedItemOverlayView : FrameLayout, ItemView, CarouselItem {

    /**
     * Assigned only in bind, so getItem or an overlay click before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section

    /**
     * Only overlays whose targetMultipageIndex equals this value are shown, so without setIndex
     * only overlays targeting -1 appear.
     */
    private var pageIndex = -1
    private var topOffset = 0
    /**
     * Defaults to the reference height, so with topOffset 0 the overlay height ratio starts at 1.
     */
    private var availableHeight = BottomSheetUtil.referenceHeight()

    // Styling
    private val margin = 12
    /**
     * Overlay font sizes are multiplied by this and truncated, e.g. 15 becomes 13 (13.5 cut down).
     */
    private val fontScale = 0.9

    /**
     * A transparent background lets content behind show through unless bind swaps in a backdrop
     * color.
     */
    constructor(context: Context) : super(context) {
        background = ColorDrawable(Color.TRANSPARENT)
    }

    /**
     * Ad items are handled and logged through AdManager against the bound section. Other items try
     * the in-app URL handler first and fall back to a generic ACTION_VIEW intent only when that
     * handler returns false.
     */
    private fun onOverlayClick(clickOutUrl: String, v: View) {
        val ad = getItem().flintAd
        if (ad != null) {
            AdManager.handleAdClick(this.findActivity(), section, ad, clickOutUrl)
            AdManager.logAdClick(getItem().clickValue, getItem().clickTrackingUrls, ad, false)
        } else {
            if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(clickOutUrl), "advertisement", null)) {
                context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutUrl)))
            }
        }
    }


    /**
     * Only overlay images are collected, not the backdrop image. bind resets the list, and each
     * append builds a new list.
     */
    private var mediaViews: List<FLMediaView> = emptyList()

    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        for (overlay in overlays) {
            // Overlays for other pages of a multipage item are skipped.
            if (overlay.targetMultipageIndex != pageIndex) continue
            val mediaText = overlay.text
            val mediaImage = overlay.image
            var overlayView: View? = null
            // When an overlay has both an image and text, only the image is used.
            if (mediaImage != null) {
                val imageView = FLMediaView(context)
                overlayView = imageView
                // noCrop images keep their natural scale inside the bounds, while the others are
                // fit-centered both in the view and in the loaded image.
                if (mediaImage.noCrop()) {
                    imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    ImageManager.with(context).load(mediaImage).intoMediaView(imageView)
                } else {
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    ImageManager.with(context).load(mediaImage).fitCenter().intoMediaView(imageView)
                }
                mediaViews = mediaViews + imageView
            } else if (mediaText != null) {
                val textView = FLStaticTextView(context)
                overlayView = textView
                textView.text = mediaText
                val fontWeight = overlay.fontWeight
                val fontType = overlay.fontType
                if (fontWeight != null && fontType != null) {
                    textView.setTypeface(FlipboardManager.instance.getTypefaceByWeight(fontWeight, fontType))
                }
                textView.setLineSpacingMultiplier(overlay.lineHeightMultiple.toFloat())
                textView.setTextColor(context.getColorCompat(ColorRes.overlayText))
                textView.setTextSizeUnit(TypedValue.COMPLEX_UNIT_DIP, (overlay.fontSize * fontScale).toInt())
            }
            // Overlays with neither an image nor text add no view.
            if (overlayView != null) {
                overlay.clickOutURL?.let {
                    overlayView.setOnClickListener { v -> onOverlayClick(it, v) }
                }
                val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                // An unrecognized alignment string adds no gravity bits on that axis.
                val verticalGravity = when (overlay.verticalAlignment) {
                    "top" -> Gravity.TOP

                    "center" -> Gravity.CENTER_VERTICAL

                    "bottom" -> Gravity.BOTTOM

                    else -> 0
                }
                val horizontalGravity = when (overlay.horizontalAlignment) {
                    "left" -> Gravity.LEFT

                    "right" -> Gravity.RIGHT

                    "center" -> Gravity.CENTER_HORIZONTAL

                    else -> 0
                }
                // For example, "bottom" with "center" gives BOTTOM or CENTER_HORIZONTAL.
                layoutParams.gravity = verticalGravity or horizontalGravity
                var leftInset = overlay.leftInset
                var rightInset = overlay.rightInset

                // When doing center alignment, prevent left/right insets from effecting horizontal alignment
                if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                    if (mediaImage != null) {
                        // Center-aligned images ignore the left and right insets
                        leftInset = 0f
                        rightInset = 0f
                    } else {
                        // Other elements use the larger of the two insets on both sides
                        if (rightInset > leftInset) leftInset = rightInset else rightInset = leftInset
                    }
                }
                // Worked example: with availableHeight 800, topOffset 200 and a reference height
                // of 800, heightRatio is 0.75, so a topInset of 40 becomes 30 before the 12 margin
                // is added.
                val availHeight = availableHeight - topOffset
                val heightRatio = availHeight.toFloat() / BottomSheetUtil.referenceHeight()
                // Horizontal margins are not scaled by heightRatio.
                layoutParams.leftMargin = BottomSheetUtil.toPx(margin + leftInset)
                layoutParams.rightMargin = BottomSheetUtil.toPx(margin + rightInset)
                var topMargin = BottomSheetUtil.toHeightPx(margin + overlay.topInset * heightRatio, availHeight)
                // The offset is added rather than clamped: a top-aligned margin of 50 with an
                // offset of 120 becomes 170.
                if (verticalGravity == Gravity.TOP && topMargin < topOffset) {
                    topMargin += topOffset
                }
                layoutParams.topMargin = topMargin
                // The bottom margin scales like the top one but gets no offset adjustment.
                layoutParams.bottomMargin = BottomSheetUtil.toHeightPx(margin + overlay.bottomInset * heightRatio, availHeight)
                // Explicit maximum sizes apply to text as well as images, and their height is
                // measured against the full availableHeight, not availHeight.
                if (overlay.imageMaxWidth > 0 && overlay.imageMaxHeight > 0) {
                    layoutParams.width = BottomSheetUtil.toPx(overlay.imageMaxWidth)
                    layoutParams.height = BottomSheetUtil.toHeightPx(overlay.imageMaxHeight, availableHeight)
                } else if (mediaImage != null) {
                    val ratio = BottomSheetUtil.aspectScale(mediaImage.original_width, mediaImage.original_height)
                    layoutParams.width = BottomSheetUtil.toWidthPx(mediaImage.original_width * ratio)
                    layoutParams.height = BottomSheetUtil.fitHeightPx(mediaImage.original_height * ratio, availableHeight)
                }
                // Children are added in list order, so later overlays draw above earlier ones.
                addView(overlayView, layoutParams)
            }
        }
    }

    /**
     * Only stores the values, so it must run before bind to affect layout.
     */
    fun setLayoutBounds(topOffset: Int, availableHeight: Int) {
        this.topOffset = topOffset
        this.availableHeight = availableHeight
    }

    fun setIndex(index: Int) {
        this.pageIndex = index
    }

    override fun getItem(): FeedItem = feedItem

    override fun setActionClickListener(position: Int, onClickListener: View.OnClickListener) { }

    override fun onPageOffsetChange(offset: Int): Boolean = false

    override fun getView() = this

    /**
     * fallbackSection, not section, is what gets stored and later used for ad clicks.
     */
    override fun bind(section: Section?, fallbackSection: Section, item: FeedItem) {
        this.feedItem = item
        this.section = fallbackSection

        // The backdrop image is built only for single-page image items.
        if (item.isImage && !item.isMultiPage) {
            val itemWidth: Int? = item.image?.original_width
            val itemHeight: Int? = item.image?.original_height
            // The backdrop area adds topOffset, whereas the overlays subtract it.
            val visableHeight = availableHeight + topOffset
            val visableWidth = BottomSheetUtil.screenWidth()
            val mediaView = FLMediaView(context)

            val imageBuilder = ImageManager.with(context).load(item.image)

            // If either original dimension is missing, nothing is loaded, but the empty media view
            // is still added.
            if (itemWidth != null && itemHeight != null) {
                val itemRatio = 1.0f * itemWidth / itemHeight
                val screenRatio = 1.0f * visableWidth / visableHeight
                // Center-crop scale: a 2000x1000 image (ratio 2) on a 1080x1920 area (ratio
                // 0.5625) scales by 1920/1000 = 1.92 to fill the height, so its width overflows
                // and is cropped.
                val scaleCrop = if (itemRatio > screenRatio) {
                    visableHeight.toFloat() / itemHeight.toFloat()
                } else {
                    visableWidth.toFloat() / itemWidth.toFloat()
                }

                // If the cropped image would lose content beyond the 25dp safe zone, the whole
                // image is fit-centered instead, and this view's background fills the empty bands.
                if (!ImageFitChecker.isWithinSafeZone(itemWidth, itemHeight, visableWidth, visableHeight, scaleCrop, BottomSheetUtil.dpToPx(25f, this.findActivity()))) {
                    // Image corners will get cut off
                    mediaView.scaleType = ImageView.ScaleType.FIT_CENTER

                    imageBuilder.fitCenter()
                    // The first dominant color is blended with the backdrop color. Black is used
                    // when no colors are present.
                    val colors = item.image?.dominantColors ?: IntArray(0)
                    val localBackground: Int = if (colors.isNotEmpty()) {
                        val fromColor = colors[0]
                        BottomSheetUtil.blendColor(context.getColorCompat(ColorRes.overlayBackdrop), fromColor)
                    } else {
                        Color.BLACK
                    }

                    this.background = ColorDrawable(localBackground)
                }
                imageBuilder.intoMediaView(mediaView)
            }

            addView(mediaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        // This is cleared before the overlays are rebuilt, so carousel activation only reaches
        // this bind's overlay images.
        this.mediaViews = emptyList()
        setOverlays(item.overlayCustomizations ?: emptyList())
    }

    override fun isFullBleed(): Boolean = false

    /**
     * Activation is forwarded to overlay images only.
     */
    override fun setCarouselPageActive(active: Boolean) {
        for (mediaView in mediaViews) {
            mediaView.setActive(active)
        }
    }
}
