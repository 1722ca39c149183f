/*
 * Page shown while a section waits for feed content. Its Group is built from the first configured
 * page template and a placeholder FeedItem marked LOADING, with hideHeader copied from the
 * constructor argument. The page then fills itself with an inflated NoContentView, and showLoading
 * and hideLoading switch that view's loading state through FlipboardManager.runOnMainOrPost. It
 * reports no item list, and its visibility callbacks and debug score drawing do nothing.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import app.android.util.getThemeDataValue
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.res3.Attrs
import app.res3.Layouts

/**
 * A special type of page to show when waiting for feed content.
 */
class LoadingSectionPage internal constructor(
        context: Context,
        section: Section,
        parentSection: Section?,
        navFrom: String,
        hideHeader: Boolean = false
) : SectionPageView(context, Group(null, FlipboardManager.instance.sectionPageTemplates[0],
        // dummy item
        FeedItem("synthetic-client-unknown-item-type"), Group.PageType.LOADING).apply { this.hideHeader = hideHeader }, section, parentSection, null, navFrom) {

    private val contentView2: NoContentView

    init {
        setBackgroundColor(getThemeDataValue(context, Attrs.pageBackground))
        // The cast needs the noContentView layout's root to be a NoContentView; any other root
        // throws ClassCastException here.
        contentView2 = View.inflate(context, Layouts.noContentView, null) as NoContentView
        contentView2.section = section
        setContentView(contentView2)
    }

    fun showLoading() {
        FlipboardManager.instance.runOnMainOrPost { contentView2.setLoading(true) }
    }

    fun hideLoading() {
        FlipboardManager.instance.runOnMainOrPost { contentView2.setLoading(false) }
    }

    override fun drawDebugScores(canvas: Canvas, textPaint: Paint) {
        // No-op. We don't have items to score here.
    }

    // With no item list, this page holds no feed items.
    override fun hasItemList(): Boolean = false

    override fun onPageVisible() {
    }

    override fun onPageHidden(time: Long) {
    }
}
