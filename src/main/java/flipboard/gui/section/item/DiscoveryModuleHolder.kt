/*
 * Wraps a discovery module tile without being a view itself. The init block inflates a layout
 * chosen by display style and finds the tile inside it by id. setActive, getItem and bind are
 * passed on to that tile. getView returns the inflated root, not the tile, so hosts place the
 * whole layout.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import listeners.ActiveStateListener

import res.R

import flipboard.gui.section.SectionPageTemplates
import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section

class DiscoveryModuleHolder(context: Context, parent: ViewGroup?,
    sectionViewUsageTracker: SectionViewTracker?,
    pageTemplate: SectionPageTemplate?,
    discoveryModuleDisplayStyle: DiscoModStyle) : ItemView, ActiveStateListener {
    private val view: View
    private val tile: BaseSectionItemView

    init {

        // The when covers both styles, so each val is assigned exactly once. CAROUSEL picks one of
        // two layouts depending on whether the page template is the uneven team template, and GRID
        // has a single layout.
        when (discoveryModuleDisplayStyle) {
            DiscoModStyle.CAROUSEL -> {
                val layoutId = if (pageTemplate == SectionPageTemplates.unevenTeamTemplate) R.layout.carouselLayout else R.layout.carouselLayoutAlt
                view = LayoutInflater.from(context).inflate(layoutId, parent, false)
                // The cast throws if the layout lacks a BaseSectionItemView with this id.
                tile = view.findViewById<View>(R.id.discoveryModuleView) as BaseSectionItemView
            }
            DiscoModStyle.GRID -> {
                view = LayoutInflater.from(context).inflate(R.layout.gridLayout, parent, false)
                tile = view.findViewById<View>(R.id.discoveryModuleView) as BaseSectionItemView
            }
        }
        tile.sectionViewUsageTracker = sectionViewUsageTracker
    }

    override fun setActive(active: Boolean): Boolean {
        return tile.setActive(active)
    }

    override fun getItem(): FeedItem {
        return tile.getItem()
    }

    override fun getView(): View {
        return view
    }

    override fun bind(legacySection: Section?, section: Section, item: FeedItem) {
        tile.bind(legacySection, section, item)
    }

    override fun isFullBleed(): Boolean {
        return false
    }

    override fun setActionClickListener(id: Int, listener: View.OnClickListener) {
        // no-op
    }

    override fun canScroll(direction: Int): Boolean {
        return false
    }
}
