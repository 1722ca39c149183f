/*
 * Abstract base for section tiles built on ConstraintLayout. bind stores the item and section and
 * then calls updateContent, which each subclass implements to fill its views. Most ItemView hooks
 * get fixed answers here: never full bleed, never scrollable, and action listeners ignored.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import listeners.ActiveStateListener

import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.service.Section

abstract class BaseSectionItemView(context: Context, set: AttributeSet?, defStyleAttr: Int) :
    ConstraintLayout(context, set, defStyleAttr), ItemView, ActiveStateListener {


    var sectionViewUsageTracker: SectionViewTracker? = null
    override fun bind(legacySection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        updateContent()
    }

    abstract fun updateContent()

    override fun isFullBleed(): Boolean = false

    override fun getItem(): FeedItem = feedItem

    /**
     * Set only by bind, so getItem throws if called before the first bind.
     */
    protected lateinit var feedItem: FeedItem

    protected var section: Section? = null
    override fun setActionClickListener(id: Int, listener: OnClickListener) = Unit
    override fun canScroll(direction: Int): Boolean = false

    override fun setActive(active: Boolean): Boolean {
        return active
    }

    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)

    override fun getView(): View {
        return this
    }
}
