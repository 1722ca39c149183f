/*
 * A custom ViewGroup that lays out one page of a section: a title header or a toolbar across the
 * top, then the page's item views, each sized and placed as a fraction of a padded content area
 * using the group's template areas for the current orientation. Item views arrive through
 * addItemViewHolder and are matched to the group's items and to template areas by list index, so
 * the order they are added in decides which item and area each gets. updateToolbar replaces the
 * plain header with a toolbar carrying the section's menu. The fullBleed and fullMargin flags
 * change the padding and header height, which onMeasure and onLayout compute the same way. onDraw
 * draws a thin separator under a visible header.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.graphics.Typeface
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.android.util.ObjectPool
import app.ads2.findActivity
import app.community.JoinGroupButton
import app.quaravan.QuaraVanView
import flipboard.model.ValidSectionLink
import resources.R
import flipboard.gui.section.item.ItemView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import listeners.ActiveStateListener

/** One page of a section: a title header over the item views of a [Group], each laid out in its area of the group's page template. */
open class SectionPageView(
    context: Context,
    val group: Group,
    val section: Section,
    val parentSection: Section?,
    val sectionViewUsageTracker: SectionViewTracker?,
    val navFrom: String
) : ViewGroup(context) {

    /**
     * Kept in the order added: holder i is bound to group.items[i] and placed in template area i,
     * and a holder past the end of either list is skipped.
     */
    val itemViewHolders = ArrayList<ItemView>()

    /**
     * Public and nullable, so every use below goes through a safe call; it starts with the section
     * title and 12dp padding on each side.
     */
    var headerView: TextView? = TextView(context).apply {
        text = section.title
        gravity = Gravity.CENTER_VERTICAL
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setPadding(pagePadding(), 0, pagePadding(), 0)
    }

    /**
     * A single view filling the padded content area below the header; setContentView replaces any
     * earlier one.
     */
    private var contentView: View? = null
    /**
     * fullBleed sets the padding and the header height used for content to 0, and fullMargin
     * doubles the padding; contentPadding applies fullBleed first.
     */
    private var fullBleed = false
    private var fullMargin = false
    private var invertedBackground = false
    private var alwaysHideSeparator = false
    private var imagePage = false
    private var videoPage = false
    private var audioPage = false
    private var sectionTilePage = false
    /**
     * A stroke of one density-independent pixel, e.g. 3 px on a screen of density 3.0.
     */
    private val separatorPaint = Paint().apply { strokeWidth = resources.displayMetrics.density }

    init {
        // A ViewGroup skips onDraw by default, and the separator is drawn there.
        setWillNotDraw(false)
        headerView?.let { addView(it) }
        // A GONE header makes headerHeight return 0, so the content then starts right at the top
        // padding.
        if (group.hideHeader) {
            hideTitle()
        }
    }

    /**
     * 12dp converted to pixels and truncated, e.g. density 2.625 gives 31.5, which becomes 31.
     */
    private fun pagePadding(): Int = (resources.displayMetrics.density * 12).toInt()

    /** The toolbar at the top of the page, set by [updateToolbar]; returned to the view pool when the page is destroyed. */
    var toolbar: Toolbar? = null
        private set

    /** Styles the header as the large title of a topic feed's first page. */
    fun applyCoverHeader() = applyHeaderStyle(24f)

    /** Styles the header as the title of a profile's first page. */
    fun applyProfileHeader() = applyHeaderStyle(20f)

    /** Styles the header as the title of a community's first page. */
    fun applyCommunityHeader() = applyHeaderStyle(20f)

    /**
     * The header is measured at a fixed 48dp height, so a larger text size does not make it
     * taller; requestLayout re-measures it with the new text.
     */
    private fun applyHeaderStyle(textSizeSp: Float) {
        headerView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        headerView?.setTypeface(null, Typeface.BOLD)
        requestLayout()
    }

    /** Shows a toolbar (reusing a pooled one when there is one) with the section title, its menu and up navigation. */
    fun updateToolbar(
        mastheadClickListener: OnClickListener,
        onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
        onUpClickListener: OnClickListener,
        launchedFromOtherApp: Boolean,
        followButtonEnabled: Boolean,
        viewPool: ObjectPool,
        subsections: List<ValidSectionLink>?,
        subsectionsBarState: QuaraVanView.StateHolder?,
        onSubsectionSelected: ((ValidSectionLink) -> Unit)?
    ) {
        // Lookup order: the toolbar this page already holds, then a parentless Toolbar from the
        // pool, then a new one. The pool is locked while one is found and removed, so the find and
        // the removal happen together.
        val bar = toolbar ?: synchronized(viewPool) {
            val pooled = viewPool.items.firstOrNull { it is Toolbar && it.parent == null } as Toolbar?
            pooled?.also { viewPool.items.remove(it) }
        } ?: Toolbar(context).also {
            // a community's join button, as FLToolbar.showSectionTitle shows it (a pooled toolbar is one of this section's and has it)
            if ((parentSection ?: section).isCommunity()) it.addView(JoinGroupButton(findActivity(), parentSection ?: section, navFrom).button)
        }
        // Only the first call adds the toolbar as a child; later calls just reconfigure it, so
        // repeated calls never add it twice.
        if (toolbar == null) {
            toolbar = bar
            addView(bar)
        }
        // A subsection shows its parent's title as the toolbar title.
        bar.title = (parentSection ?: section).title
        // This subsection's own title appears as subtitle only when there is a parent and a
        // non-empty subsection list; otherwise it is set to null, which also clears a subtitle
        // left on a reused toolbar.
        bar.subtitle = if (subsections.isNullOrEmpty() || parentSection == null) null else section.title
        bar.setOnClickListener(mastheadClickListener)
        bar.setOnMenuItemClickListener(onMenuItemClickListener)
        // Up navigation appears for a page launched from another app or showing a subsection;
        // otherwise the icon is removed, which clears one left on a reused toolbar.
        if (launchedFromOtherApp || parentSection != null) {
            bar.setNavigationIcon(R.drawable.abc_ic_ab_back_material)
            bar.setNavigationOnClickListener(onUpClickListener)
        } else {
            bar.navigationIcon = null
        }
        // Clearing first keeps repeated calls or a pooled toolbar from piling up entries; the
        // order values 0 to 7 fix the display order from share through density.
        bar.menu.clear()
        bar.menu.add(0, R.id.menu_share, 0, R.string.share)
        if (followButtonEnabled && (parentSection ?: section).canFollow(FlipboardManager.instance.user)) {
            bar.menu.add(0, R.id.menu_follow, 1, R.string.follow_capitalized)
        }
        // the items SectionViewPresenter.onMenuItemClick handles: flip into a magazine one may post to, the magazine's menu, a reader's profile actions, and the density settings
        val shown = parentSection ?: section
        val user = FlipboardManager.instance.user
        if (shown.canContribute(user)) {
            bar.menu.add(0, R.id.menu_compose, 2, R.string.share_prefix_post)
        }
        if (shown.isMagazine()) {
            bar.menu.add(0, R.id.menu_overflow, 3, R.string.see_more)
        }
        // Block, report and mute appear only on someone else's profile that has a user id.
        if (shown.isProfile && !shown.isOwnProfile() && shown.userId != null) {
            bar.menu.add(0, R.id.menu_block, 4, R.string.block_button)
            bar.menu.add(0, R.id.menu_report, 5, R.string.report_button)
            bar.menu.add(0, R.id.menu_mute_profile, 6, R.string.mute_button)
        }
        bar.menu.add(0, R.id.menu_density, 7, R.string.settings_density_title)
        // The toolbar takes the header's place; headerHeight reads the toolbar first, so content
        // sits below the toolbar's 56dp.
        headerView?.visibility = View.GONE
        requestLayout()
    }

    /** Binds every item view of the page to its item. */
    fun bindItems() {
        // An item with no holder at its index is skipped, and extra holders are left unbound.
        group.items.forEachIndexed { index, item ->
            itemViewHolders.getOrNull(index)?.bind(parentSection, section, item)
        }
    }

    /**
     * The view is first taken from any current parent, since ViewGroup.addView throws
     * IllegalStateException for a view that already has one.
     */
    fun addItemViewHolder(holder: ItemView) {
        itemViewHolders.add(holder)
        val view = holder.view
        (view.parent as? ViewGroup)?.removeView(view)
        addView(view)
    }

    fun setContentView(view: View) {
        contentView?.let { removeView(it) }
        contentView = view
        addView(view)
    }

    /**
     * GONE rather than INVISIBLE, so onMeasure skips the header, headerHeight returns 0 and onDraw
     * draws no separator.
     */
    fun hideTitle() {
        headerView?.visibility = View.GONE
    }

    fun setHeaderBackground(color: Int) {
        headerView?.setBackgroundColor(color)
    }

    fun setFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
        requestLayout()
    }

    fun setFullMargin(fullMargin: Boolean) {
        this.fullMargin = fullMargin
        requestLayout()
    }

    /**
     * White text on an inverted background, black otherwise; invalidate redraws the separator in
     * the matching colour.
     */
    fun setInvertedBackground(inverted: Boolean) {
        invertedBackground = inverted
        headerView?.setTextColor(if (inverted) 0xffffffff.toInt() else 0xff000000.toInt())
        invalidate()
    }

    /**
     * Affects only drawing, so invalidate is enough and no new layout is requested.
     */
    fun setAlwaysHideSeperator(hide: Boolean) {
        alwaysHideSeparator = hide
        invalidate()
    }

    fun setImagePage(imagePage: Boolean) {
        this.imagePage = imagePage
    }

    fun setVideoPage(videoPage: Boolean) {
        this.videoPage = videoPage
    }

    fun setAudioPage(audioPage: Boolean) {
        this.audioPage = audioPage
    }

    fun setSectionTilePage(sectionTilePage: Boolean) {
        this.sectionTilePage = sectionTilePage
    }

    open fun hasItemList(): Boolean = itemViewHolders.isNotEmpty()

    /**
     * Only item views that implement ActiveStateListener are told; others are passed over.
     */
    open fun onPageVisible() {
        itemViewHolders.forEach { (it as? ActiveStateListener)?.setActive(true) }
    }

    open fun onPageHidden(time: Long) {
        itemViewHolders.forEach { (it as? ActiveStateListener)?.setActive(false) }
    }

    /** Writes each item's layout score over its view (used by the layout debugging screen). */
    open fun drawDebugScores(canvas: Canvas, textPaint: Paint) {
        // The baseline sits one text size above the bottom edge.
        canvas.drawText("page score ${group.score}", pagePadding().toFloat(), height - textPaint.textSize, textPaint)
        itemViewHolders.forEach { holder ->
            val view = holder.view
            // An item with no id, or a holder with no item, draws an empty string.
            canvas.drawText(holder.item?.id ?: "", view.left + textPaint.textSize, view.top + textPaint.textSize * 2, textPaint)
        }
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    private val isPortrait: Boolean
        get() = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    /**
     * The toolbar wins over the header; 0 when neither exists, when the chosen view is GONE, or on
     * a full-bleed page.
     */
    private fun headerHeight(): Int {
        val header: View = toolbar ?: headerView ?: return 0
        return if (header.visibility == View.GONE || fullBleed) 0 else header.measuredHeight
    }

    private fun contentPadding(): Int = if (fullBleed) 0 else if (fullMargin) pagePadding() * 2 else pagePadding()

    /**
     * Takes exactly the sizes in the specs, whatever their mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        toolbar?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((resources.displayMetrics.density * 56).toInt(), MeasureSpec.EXACTLY)
        )
        headerView?.takeIf { it.visibility != View.GONE }?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((resources.displayMetrics.density * 48).toInt(), MeasureSpec.EXACTLY)
        )
        val padding = contentPadding()
        val contentWidth = width - 2 * padding
        // Example: 1080 x 1920 at density 3 gives padding 36 and header 144, so the content is
        // 1008 x 1704 (1920 - 144 - 72).
        val contentHeight = height - headerHeight() - 2 * padding
        contentView?.measure(
            MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        )
        // Area sizes are fractions of the content size: a width of 0.5 of 1008 measures 504 px. A
        // holder with no area at its index is not measured.
        val areas = group.template.getAreas(isPortrait)
        itemViewHolders.forEachIndexed { index, holder ->
            val area = areas.getOrNull(index) ?: return@forEachIndexed
            holder.view.measure(
                MeasureSpec.makeMeasureSpec((area.getWidth(isPortrait) * contentWidth).toInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((area.getHeight(isPortrait) * contentHeight).toInt(), MeasureSpec.EXACTLY)
            )
        }
    }

    /**
     * Repeats the padding, header and content arithmetic of onMeasure so the positions match the
     * measured sizes.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Header and toolbar are both placed at the top; updateToolbar hides the header, so only
        // one of them shows there.
        headerView?.takeIf { it.visibility != View.GONE }?.let { it.layout(0, 0, r - l, it.measuredHeight) }
        toolbar?.let { it.layout(0, 0, r - l, it.measuredHeight) }
        val padding = contentPadding()
        val top = headerHeight() + padding
        val contentWidth = r - l - 2 * padding
        val contentHeight = b - t - headerHeight() - 2 * padding
        contentView?.let { it.layout(padding, top, padding + it.measuredWidth, top + it.measuredHeight) }
        val areas = group.template.getAreas(isPortrait)
        itemViewHolders.forEachIndexed { index, holder ->
            val area = areas.getOrNull(index) ?: return@forEachIndexed
            val view = holder.view
            // Example: padding 36, content width 1008 and area.x 0.5 give left 540; top 180,
            // content height 1704 and area.y 0.25 give areaTop 606.
            val left = padding + (area.x * contentWidth).toInt()
            val areaTop = top + (area.y * contentHeight).toInt()
            view.layout(left, areaTop, left + view.measuredWidth, areaTop + view.measuredHeight)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val header = headerView
        // Only the plain header gets a separator; a toolbar page shows none because updateToolbar
        // hides the header.
        if (!alwaysHideSeparator && header != null && header.visibility != View.GONE && !fullBleed) {
            // A translucent white line on an inverted background, a translucent black one
            // otherwise.
            separatorPaint.color = if (invertedBackground) 0x33ffffff else 0x33000000
            val y = header.bottom.toFloat()
            canvas.drawLine(0f, y, width.toFloat(), y, separatorPaint)
        }
    }
}
