/*
 * Builds a horizontally scrolling strip of page titles for a ViewPager, with an underline
 * indicator and per-tab colour fades that follow paging. setPager registers a page listener, and
 * setElements creates one item per title from a TitleElements source: an image item, a composite
 * item with a fallback image, or a reused text item. updateIndicator, reached through
 * forwardScroll, the static helpers, onLayout and onAttachedToWindow, scrolls the strip, scales
 * the indicator and sets each tab's selection fraction. applyScrollState separately fades, shrinks
 * and slides the whole strip. The values both methods last received are cached in fields so
 * onLayout can reapply them. setPager must run before setElements, which reads the pager's current
 * item.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import app.android.util.BottomSheetUtil
import app.android.util.ViewRecycler
import app.android.util.getThemeDataValue
import app.android.util.lerp
import app.android.util.setTextOrHide

import flipboard.gui.FLMediaView
import flipboard.gui.bindDimen as lazyResource
import flipboard.model.Image
import flipboard.util.FLTextUtil

import app.ads2.ImageManager
import app.ads2.bindToView

import events.EditionChangedEvent

import resources.R

import java.time.LocalDate
import java.time.Month

class SlidingTitleLayout : FrameLayout {
    private val imageHeightPx by lazyResource(R.dimen.sliding_title_image_height)
    /**
     * Used as the right margin between adjacent tabs and added to the last tab's width to give
     * totalWidthOffset.
     */
    private val tabSpacing = resources.getDimensionPixelSize(R.dimen.sliding_title_spacing)
    /**
     * Leading inset: the first tab's left margin, the indicator's start margin, and the amount
     * subtracted from a tab's left edge when scrolling.
     */
    private val edgeMargin = resources.getDimensionPixelSize(R.dimen.sliding_title_edge_margin)

    // The views below are looked up right after inflation, so this has to run first.
    init {
        LayoutInflater.from(context).inflate(R.layout.sliding_title_layout, this)
    }

    private val backgroundView: View = findViewById(R.id.sliding_title_strip_background)!!
    private val scrollView: View = findViewById(R.id.sliding_title_strip_scroll_view)!!
    private val tabContainer: ViewGroup = findViewById(R.id.sliding_title_strip_container)!!
    private val bottomLine: View = findViewById<View>(R.id.sliding_title_strip_bottom_line)!!
    private val indicatorView: View = findViewById<View>(R.id.sliding_title_strip_indicator)!!
    /**
     * Pool keyed by item class; setElements puts only TextTitleItem instances in it and takes them
     * back out.
     */
    private val viewPool: ViewRecycler<Class<*>> = ViewRecycler(1, 10)
    private val tabs: MutableList<TitleItem> = mutableListOf()
    /**
     * Replaced by setElements after all tabs are built, so isWide and isHidden calls in
     * updateIndicator always match the source that produced the current tabs.
     */
    private var elements: TitleElements = EmptySlidingTitleSource()
    private lateinit var viewPager: ViewPager
    /**
     * currentIndex and currentOffset hold the last arguments to updateIndicator, so onLayout can
     * replay them once child sizes are known.
     */
    private var currentIndex: Int = 0
    private var currentOffset: Float = 0f
    /**
     * The last arguments to applyScrollState, kept for the same replay in onLayout.
     */
    private var positionOffset: Float = 0f
    private var scaleFactor: Float = 0f
    private var translationFactor: Float = 0f
    /**
     * Distance the indicator moves left at full strip offset: last measured tab width plus
     * tabSpacing. setElements resets it to zero until the next layout sets it again.
     */
    private var totalWidthOffset: Float = 0f
    private var lastTabWidth: Float = 0f
    
    private val imageHeight: Int
        get() = imageHeightPx
    
    /**
     * Held in a field so setPager can remove this same instance from a previously set pager.
     */
    private val pageChangeListener = SlidingTitlePageListener(this)
    private val tabClickListener = OnClickListener { v -> onTabClicked(this, v) }

    /**
     * Constructor bodies run after every property initializer, so indicatorView is already found
     * here. The indicator drawable depends on the current month. pivotX 0 makes scaleX stretch the
     * indicator rightward from its start edge, which keeps it aligned with the tab's left edge
     * when updateIndicator rescales it.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        indicatorView.setBackgroundResource(
            if (LocalDate.now().month == Month.JUNE) R.drawable.sliding_title_indicator_june else R.color.sliding_title_indicator
        )
        val indicatorParams = indicatorView.layoutParams as MarginLayoutParams
        indicatorParams.marginStart = edgeMargin
        indicatorView.layoutParams = indicatorParams
        indicatorView.pivotX = 0f
    }

    fun getTabView(index: Int): View = tabs[index].view

    /**
     * Drives the strip's collapse as positionOffset goes from 0 to 1. At or below 0 everything is
     * fully shown, and a negative offset slides the strip right by that fraction of its width.
     * Between 0 and 1 the strip scales from its left edge toward scaleFactor, shifts by
     * translationFactor times the offset, and becomes INVISIBLE from 0.999. Above 1 neither branch
     * matches, so only the cached fields change.
     */
    fun applyScrollState(positionOffset: Float, scaleFactor: Float, translationFactor: Float) {
        this.positionOffset = positionOffset
        this.scaleFactor = scaleFactor
        this.translationFactor = translationFactor
        
        when {
            positionOffset <= 0 -> {
                backgroundView.alpha = 1f
                bottomLine.alpha = 1f
                scrollView.apply {
                    scaleX = 1f
                    scaleY = 1f
                    translationX = -positionOffset * width
                    visibility = View.VISIBLE
                }
                indicatorView.translationX = 0f
            }
            positionOffset in 0f..1f -> {
                // The background and bottom line fade out over the first half. At 0.25 the alpha
                // is (0.5 - 0.25) / 0.5 = 0.5, and at 0.5 it reaches 0. Above 0.5 this method does
                // not change their alpha.
                if (positionOffset <= 0.5f) {
                    val alpha = (0.5f - positionOffset) / 0.5f
                    backgroundView.alpha = alpha
                    bottomLine.alpha = alpha
                }
                scrollView.apply {
                    pivotX = 0f
                    scaleX = positionOffset.lerp(1f, scaleFactor)
                    scaleY = positionOffset.lerp(1f, scaleFactor)
                    translationX = translationFactor * positionOffset
                    visibility = if (positionOffset >= 0.999f) View.INVISIBLE else View.VISIBLE
                }
                // Moves the indicator left in step with the collapse. If totalWidthOffset is 80,
                // it sits 40 px left at offset 0.5.
                indicatorView.translationX = -positionOffset * totalWidthOffset
            }
        }
    }

    internal fun getTabContainer(): ViewGroup = tabContainer

    /**
     * Same work as the static forwardScroll in the companion. This one is for Kotlin callers in
     * the module.
     */
    internal fun forwardScroll(position: Int, positionOffset: Float) = updateIndicator(position, positionOffset)

    val currentSelected: View
        get() = tabs[currentIndex].view

    /**
     * Places the strip and indicator for a point between page index and index + 1, where
     * positionOffset is the fraction moved toward the next page. The index and offset are cached
     * before the bounds check, so a call made before the tabs exist is replayed by the next
     * onLayout.
     */
    private fun updateIndicator(index: Int, positionOffset: Float) {
        currentIndex = index
        currentOffset = positionOffset
        
        val count = tabContainer.childCount
        if (count == 0 || index < 0 || index >= count) return

        val tab = tabContainer.getChildAt(index)
        var left = tab.left - edgeMargin
        val nextIndex = index + 1
        var nextWidth: Float
        var currentWidth: Float = tab.width.toFloat()

        if (nextIndex < count) {
            val nextTab = tabContainer.getChildAt(nextIndex)
            // The scroll origin moves from this tab's left edge toward the next tab's, both less
            // edgeMargin, so the active tab stays at the inset position.
            left = positionOffset.lerp(left.toFloat(), (nextTab.left - edgeMargin).toFloat()).toInt()
            
            // A wide next tab takes lastTabWidth as the indicator width instead of being blended.
            // The last tab has no next tab and uses lastTabWidth as well.
            nextWidth = if (elements.isWide(nextIndex)) {
                lastTabWidth
            } else {
                positionOffset.lerp(currentWidth, nextTab.width.toFloat())
            }
        } else {
            nextWidth = lastTabWidth
        }

        scrollView.scrollTo(left, 0)
        val indicatorWidth = indicatorView.measuredWidth
        // The indicator keeps its measured width and is stretched to the target. For example, a
        // target of 120 with a measured width of 60 gives scaleX 2. A zero measured width leaves
        // scale at 1 and avoids dividing by zero.
        indicatorView.scaleX = if (indicatorWidth == 0) 1f else nextWidth / indicatorWidth

        // The current tab gets 1 - offset and the next gets offset, so at 0.3 they are 0.7 and
        // 0.3. Hidden positions and all other tabs get 0.
        tabs.forEachIndexed { i, tabItem ->
            var fraction = 0f
            if (!elements.isHidden(i)) {
                fraction = when (i) {
                    index -> 1f - positionOffset
                    nextIndex -> positionOffset
                    else -> 0f
                }
            }
            tabItem.setSelectionFraction(fraction)
        }
    }

    /**
     * The pager may not be set yet. When it is, the indicator snaps to the pager's current page
     * with no offset.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (this::viewPager.isInitialized) {
            updateIndicator(viewPager.currentItem, 0f)
        }
    }

    /**
     * After children are sized, this refreshes the cached widths the indicator depends on, then
     * replays both cached states so they use the new measurements. With fewer than two children
     * getChildAt returns null and the previous widths stay.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        
        val lastTab = tabContainer.getChildAt(tabContainer.childCount - 2)
        if (lastTab != null) {
            lastTabWidth = lastTab.width.toFloat()
            totalWidthOffset = lastTabWidth + tabSpacing
        }
        
        updateIndicator(currentIndex, currentOffset)
        applyScrollState(positionOffset, scaleFactor, translationFactor)
    }

    /**
     * Rebuilds every tab from the source. Text items go back to the pool before the list is
     * cleared. Requires setPager first, because viewPager is lateinit and is read below for the
     * selected index.
     */
    fun setElements(source: TitleElements) {
        tabContainer.removeAllViews()
        
        // Only plain text tabs are kept for reuse.
        tabs.forEach { 
            if (it is TextTitleItem) {
                viewPool.put(it.javaClass, it)
            }
        }
        tabs.clear()
        totalWidthOffset = 0f
        
        val selectedIndex = viewPager.getCurrentItem()
        // Upper bound for a wide text tab: screen width less the leading inset.
        val maxWidthForTitle = BottomSheetUtil.getScreenWidth() - edgeMargin
        val count = source.getCount()
        
        for (i in 0 until count) {
            val title = source.getTitle(i)
            val image = source.getImage(i)
            val fallbackImage = source.getFallbackImage(i)
            
            var width = ViewGroup.LayoutParams.WRAP_CONTENT
            val tabItem: TitleItem
            
            // An image takes precedence over a fallback image, which takes precedence over plain
            // text. Image tabs get a fixed width from the image height and aspect ratio, for
            // example 40 px × 2.5 = 100 px. Composite tabs keep WRAP_CONTENT.
            if (image != null) {
                tabItem = ImageTitleItem(context, tabContainer, tabClickListener).apply {
                    bind(title, image)
                }
                width = (imageHeight * image.aspectRatio()).toInt()
            } else if (fallbackImage != null) {
                tabItem = CompositeTitleItem(context, tabContainer, tabClickListener).apply {
                    bind(title, fallbackImage)
                }
            } else {
                // The pool may return null, in which case a fresh text item is inflated.
                val textItem = viewPool.get(TextTitleItem::class.java, TextTitleItem::class.java)
                    ?: TextTitleItem(context, tabContainer, tabClickListener)
                tabItem = textItem
                textItem.setTitle(title)
                // A text tab is stretched to maxWidthForTitle only when the source marks it wide
                // and its measured text fits within that width. Otherwise it wraps its content.
                if (FLTextUtil.measureTextWidth(textItem.textView, title) <= maxWidthForTitle && source.isWide(i)) {
                    width = maxWidthForTitle
                }
            }

            val view = tabItem.view
            // The cast relies on the params that tabContainer generated at inflation supporting
            // margins. The first tab gets the edge inset on its left, and every tab but the last
            // gets tabSpacing on its right.
            val params = view.layoutParams as MarginLayoutParams
            params.width = width
            params.leftMargin = if (i == 0) edgeMargin else 0
            params.rightMargin = if (i == count - 1) 0 else tabSpacing
            view.layoutParams = params
            // Sets the initial colour state without waiting for the next updateIndicator.
            tabItem.setSelectionFraction(if (i == selectedIndex) 1f else 0f)
            
            tabContainer.addView(tabItem.view)
            tabs.add(tabItem)
        }
        
        elements = source
    }

    /**
     * Detaches the listener from any previous pager before attaching it to the new one. This way
     * only one pager drives the strip, and setting the same pager twice does not register the
     * listener twice.
     */
    fun setPager(pager: ViewPager) {
        if (this::viewPager.isInitialized) {
            viewPager.removeOnPageChangeListener(pageChangeListener)
        }
        pager.addOnPageChangeListener(pageChangeListener)
        viewPager = pager
    }

    /**
     * Base for one tab. It inflates the given layout against parent without attaching, so the view
     * carries parent-generated layout params, and wires the shared click listener. Subclasses map
     * a 0..1 selection fraction to their visuals.
     */
    private abstract class TitleItem(
        context: Context,
        parent: ViewGroup,
        onTitleClickListener: View.OnClickListener,
        layoutResId: Int
    ) {
        val view: View = LayoutInflater.from(context).inflate(layoutResId, parent, false).apply {
            setOnClickListener(onTitleClickListener)
        }
        
        abstract fun setSelectionFraction(fraction: Float)
    }

    private class TextTitleItem(
        context: Context,
        parent: ViewGroup,
        onTitleClickListener: View.OnClickListener
    ) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_title_text_item) {
        val textView: TextView = view.findViewById(R.id.sliding_title_text_view)!!
        private val selectedColor: Int = context.getThemeDataValue(R.attr.titleSelectedColor)
        private val unselectedColor: Int = context.getThemeDataValue(R.attr.titleUnselectedColor)

        /**
         * Exact 0 and 1 use the theme colours directly. Values in between are blended from
         * unselected to selected.
         */
        override fun setSelectionFraction(fraction: Float) {
            val currentColor = when (fraction) {
                0f -> unselectedColor
                1f -> selectedColor
                else -> BottomSheetUtil.interpolateColor(unselectedColor, selectedColor, fraction)
            }
            textView.setTextColor(currentColor)
        }

        fun setTitle(title: CharSequence) {
            textView.text = title
        }
    }

    private class ImageTitleItem(
        context: Context,
        parent: ViewGroup,
        onTitleClickListener: View.OnClickListener
    ) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_title_image_item) {
        private val textView: TextView = view.findViewById(R.id.sliding_image_text_view)!!
        private val mediaView: FLMediaView = view.findViewById<FLMediaView>(R.id.sliding_image_media_view)!!.apply {
            setScaleType(ImageView.ScaleType.FIT_CENTER)
        }
        private val selectedColor: Int = context.getThemeDataValue(R.attr.titleSelectedColor)
        private val unselectedColor: Int = context.getThemeDataValue(R.attr.titleUnselectedColor)

        /**
         * Besides blending the text colour, the image fades with selection: fraction 0 gives alpha
         * 0.25, 0.4 gives 0.25 + 0.3 = 0.55, and 1 gives full opacity.
         */
        override fun setSelectionFraction(fraction: Float) {
            val currentColor = when (fraction) {
                0f -> unselectedColor
                1f -> selectedColor
                else -> BottomSheetUtil.interpolateColor(unselectedColor, selectedColor, fraction)
            }
            textView.setTextColor(currentColor)
            mediaView.getOrCreateImageView().setAlpha(0.25f + 0.75f * fraction)
        }

        /**
         * The title is set or hidden first. toggleContent then runs on each emission of the image
         * load, choosing between the image and the text.
         */
        fun bind(title: CharSequence, image: Image) {
            textView.setTextOrHide(title)
            
            with(ImageManager.with(view.context)) {
                load(image)
                    .intoView(mediaView)
                    .bindToView(mediaView)
                    .doOnNext { toggleContent() }
                    .subscribe(EditionChangedEvent())
            }
        }

        // Falls back to the text title when the image view has nothing to show.
        private fun toggleContent() {
            if (mediaView.isImageMissing()) {
                textView.visibility = View.VISIBLE
                mediaView.visibility = View.GONE
            } else {
                textView.visibility = View.GONE
                mediaView.visibility = View.VISIBLE
            }
        }
    }

    private class CompositeTitleItem(
        context: Context,
        parent: ViewGroup,
        onTitleClickListener: View.OnClickListener
    ) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_title_composite_item) {
        private val textView: TextView = view.findViewById(R.id.sliding_composite_text_view)!!
        private val mediaView: FLMediaView = view.findViewById<FLMediaView>(R.id.sliding_composite_media_view)!!.apply {
            setScaleType(ImageView.ScaleType.FIT_CENTER)
        }
        private val selectedColor: Int = context.getThemeDataValue(R.attr.titleSelectedColor)
        private val unselectedColor: Int = context.getThemeDataValue(R.attr.titleUnselectedColor)

        /**
         * Same colour and alpha mapping as ImageTitleItem.
         */
        override fun setSelectionFraction(fraction: Float) {
            val currentColor = when (fraction) {
                0f -> unselectedColor
                1f -> selectedColor
                else -> BottomSheetUtil.interpolateColor(unselectedColor, selectedColor, fraction)
            }
            textView.setTextColor(currentColor)
            mediaView.getOrCreateImageView().setAlpha(0.25f + 0.75f * fraction)
        }

        /**
         * Unlike ImageTitleItem, this always sets the title text and loads the image by its
         * mediumURL.
         */
        fun bind(title: CharSequence, image: Image) {
            textView.text = title
            
            with(ImageManager.with(view.context)) {
                load(image.mediumURL)
                    .intoView(mediaView)
                    .bindToView(mediaView)
                    .doOnNext { toggleContent() }
                    .subscribe(EditionChangedEvent())
            }
        }

        // Falls back to the text title when the image view has nothing to show.
        private fun toggleContent() {
            if (mediaView.isImageMissing()) {
                textView.visibility = View.VISIBLE
                mediaView.visibility = View.GONE
            } else {
                textView.visibility = View.GONE
                mediaView.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        @JvmStatic
        fun getTabContainer(layout: SlidingTitleLayout): ViewGroup = layout.tabContainer

        @JvmStatic
        fun forwardScroll(layout: SlidingTitleLayout, position: Int, positionOffset: Float) {
            layout.updateIndicator(position, positionOffset)
        }

        /**
         * Finds the clicked tab by identity among the container's children and moves the pager to
         * that index. It does nothing when the pager is already on that page or when the view is
         * not a current child.
         */
        private fun onTabClicked(layout: SlidingTitleLayout, clickedView: View) {
            with(layout) {
                val tabContainer = layout.tabContainer
                val count = tabContainer.childCount
                
                if (count > 0) {
                    for (i in 0 until count) {
                        val tab = tabContainer.getChildAt(i)
                        if (clickedView === tab) {
                            if (viewPager.currentItem != i) {
                                viewPager.currentItem = i
                            }
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Supplies per-position data to setElements, which queries every position from 0 until
     * getCount. isWide affects both tab width and indicator width. isHidden forces a tab's
     * selection fraction to 0.
     */
    interface TitleElements {
        fun getCount(): Int
        fun getImage(position: Int): Image?
        fun getFallbackImage(position: Int): Image?
        fun isWide(position: Int): Boolean
        fun getTitle(position: Int): CharSequence
        fun isHidden(position: Int): Boolean
    }
}
