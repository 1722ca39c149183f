/*
 * Shows a horizontal, snapping carousel of recommended magazines under a fixed header and
 * subheader, and reports what the user sees to a SectionViewTracker. bind stores the
 * RecommendedMagazinesItem, installs a fresh MagazineTileAdapter, asks the commentary fetcher to
 * prefetch activity for the tiles and records the carousel's display. The scroll listener set up
 * in init reads the stored item each time scrolling stops. It reports the remote ids of the tiles
 * then on screen, so bind must have run before the carousel can be scrolled.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SectionActions
import app.res3.R
import flipboard.gui.SpaceItemDecoration
import flipboard.gui.section.SectionViewTracker
import flipboard.gui.section.item.MagazineTileAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section

class MagazineCarouselViewHolder private constructor(
        itemView: View,
        private val usageTracker: SectionViewTracker,
        private val actionHandler: SectionActions
) : ItemViewHolder(itemView) {

    private val headerView: TextView = itemView.findViewById(R.id.magazine_rec_framing_header)
    private val subheaderView: TextView = itemView.findViewById(R.id.magazine_rec_framing_subheader)
    private val recyclerView: RecyclerView = itemView.findViewById(R.id.magazine_carousel_list)
    private val layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
    /**
     * Set by bind and read later by the scroll listener, so the listener always works with the
     * item most recently bound.
     */
    private lateinit var followDiscoveryItem: RecommendedMagazinesItem

    init {
        val context = itemView.context
        headerView.text = context.getString(R.string.magazines_follow_them)
        subheaderView.text = context.getString(R.string.recommended_magazines_from_franchises_you_follow)
        // PagerSnapHelper makes each fling settle on a single tile instead of stopping partway
        // between tiles.
        androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(recyclerView)
        recyclerView.layoutManager = layoutManager
        val spaceBetween = context.resources.getDimensionPixelSize(R.dimen.magazine_carousel_item_spacing)
        recyclerView.addItemDecoration(SpaceItemDecoration(spaceBetween))
        recyclerView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reporting only when scrolling stops avoids sending ids for tiles that merely
                // pass by during a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Gather items for usage tracking
                    val items = followDiscoveryItem.sectionItems
                    if (items.isEmpty()) return
                    val itemCount = items.size
                    val lastIndex = itemCount - 1
                    // Clamping keeps both indices inside the list so subList cannot throw; with 5
                    // items and tiles 2 to 3 visible, subList(2, 4) reports items 2 and 3.
                    val firstVisible = layoutManager.findFirstVisibleItemPosition().coerceIn(0, lastIndex)
                    val lastVisible = layoutManager.findLastVisibleItemPosition().coerceIn(0, lastIndex)
                    items
                            .subList(firstVisible, lastVisible + 1)
                            .map { it.item.legacyItem }
                            .run { usageTracker.addRemoteIds(this, followDiscoveryItem.franchise.legacyItem) }
                }
            }
        })
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException if a holder of this type is bound to any other
        // PackageItem subclass.
        followDiscoveryItem = packageItem as RecommendedMagazinesItem

        val currentSectionItems = followDiscoveryItem.sectionItems

        // A new adapter is created on every bind, so tiles from a previously bound item are never
        // reused.
        recyclerView.adapter = MagazineTileAdapter(section, actionHandler, currentSectionItems)
        prefetchActivity(currentSectionItems)
        val franchiseLegacyItem = followDiscoveryItem.franchise.legacyItem
        // The display is recorded against the franchise item and its insert index, not against the
        // individual magazines.
        usageTracker.recordItemDisplay(section, franchiseLegacyItem, "pageboxCarousel", "recommended_topic_magazines", franchiseLegacyItem.itemInsertIndex)
    }

    /**
     * Only items whose section has a socialId are sent, keyed by that id; if two items share an
     * id, associateBy keeps the later one.
     */
    private fun prefetchActivity(sectionItems: List<SectionLinkItemModel>) {
        FlipboardManager.instance.commentaryFetcher.fetchActivityForItems(
                sectionItems
                        .map { it.item.legacyItem }
                        .filter { it.section?.socialId != null }
                        .associateBy { it.section!!.socialId!! }
        )
    }

    companion object Factory {

        fun create(parent: ViewGroup, sectionViewUsageTracker: SectionViewTracker, actionHandler: SectionActions): MagazineCarouselViewHolder {
            // The inflated layout is attached to this ConstraintLayout, which fills the parent's
            // width and wraps its content vertically.
            val view = ConstraintLayout(parent.context)
            view.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            LayoutInflater.from(parent.context).inflate(R.layout.magazine_carousel_layout, view, true)
            return MagazineCarouselViewHolder(view, sectionViewUsageTracker, actionHandler)
        }
    }
}
