/*
 * Builds the row views of the TV home list. CarouselViewHolder wraps a horizontal RecyclerView
 * whose inner adapter makes one TvTile per video. SectionGridViewHolder fills a horizontal
 * LinearLayout with new tiles on each bind, and its subclasses only choose which row type's
 * section links to show. Clicks go to the shared ItemEventHandler: video clicks with their section
 * id, section tiles with their link.
 */
package tvhome

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImageManager
import app.android.util.BottomSheetUtil
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem

/** A focusable tile of the TV home screen: an image with a title over its bottom edge. */
internal class TvTile(context: Context, widthDp: Float, heightDp: Float) : FrameLayout(context) {
    private val imageView = ImageView(context)
    private val titleView = TextView(context)

    init {
        // The same 8 dp serves as the outer margin on each side and as the title's padding.
        val margin = BottomSheetUtil.dpToPx(8f, context)
        layoutParams = ViewGroup.MarginLayoutParams(BottomSheetUtil.dpToPx(widthDp, context), BottomSheetUtil.dpToPx(heightDp, context))
            .apply { setMargins(margin, margin, margin, margin) }
        // Focusable so the remote's D-pad can move to the tile and click it.
        isFocusable = true
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        titleView.setTextColor(Color.WHITE)
        titleView.setShadowLayer(4f, 0f, 0f, Color.BLACK)
        titleView.maxLines = 2
        titleView.setPadding(margin, margin, margin, margin)
        // Added after the image, so the title is drawn on top of it, pinned to the bottom.
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun bind(title: CharSequence?, image: ValidImage?) {
        titleView.text = title
        // Cleared first so a recycled tile does not keep an earlier image while the new one loads,
        // or when image is null.
        imageView.setImageDrawable(null)
        if (image != null) {
            ImageManager.with(context).loadValid(image).into(imageView)
        }
    }
}

/** A horizontal list of the videos of one section; the first group of the home screen uses large tiles. */
class CarouselViewHolder(
    parent: ViewGroup,
    private val eventHandler: TvHomeView.ItemEventHandler,
    type: TvHomeAdapter.Companion.ViewType
) : TvViewHolder(RecyclerView(parent.context)) {
    /**
     * Large tiles are 400 × 225 dp and others 256 × 144 dp; both are 16:9.
     */
    private val large = type == TvHomeAdapter.Companion.ViewType.ITEM_CAROUSEL_LARGE
    private val tiles = TileAdapter()

    init {
        val recyclerView = itemView as RecyclerView
        recyclerView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        recyclerView.layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = tiles
    }

    override fun bind(row: TvRow) {
        // A row that is not a CarouselRow fails this cast.
        val carousel = row as CarouselRow
        tiles.submit(carousel.items, carousel.sectionId)
    }

    private inner class TileAdapter : RecyclerView.Adapter<TileHolder>() {
        private var items: List<VideoItem<FeedItem>> = emptyList()
        private var sectionId = ""

        fun submit(items: List<VideoItem<FeedItem>>, sectionId: String) {
            this.items = items
            this.sectionId = sectionId
            // Every tile is rebound, since no per-item change is worked out.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileHolder =
            TileHolder(if (large) TvTile(parent.context, 400f, 225f) else TvTile(parent.context, 256f, 144f))

        override fun onBindViewHolder(holder: TileHolder, position: Int) {
            val item = items[position]
            holder.tile.bind(item.title, item.image)
            // Set on every bind, so a reused holder reports its current item rather than the one
            // it first showed.
            holder.tile.setOnClickListener { eventHandler.onItemClick(item, sectionId, it) }
        }

        override fun getItemCount() = items.size
    }

    private class TileHolder(val tile: TvTile) : RecyclerView.ViewHolder(tile)
}

/** A row of up to [columns] section tiles; a click opens the section. */
abstract class SectionGridViewHolder(
    parent: ViewGroup,
    private val eventHandler: TvHomeView.ItemEventHandler,
    private val columns: Int
) : TvViewHolder(LinearLayout(parent.context)) {
    private val rowLayout = itemView as LinearLayout

    init {
        rowLayout.orientation = LinearLayout.HORIZONTAL
        rowLayout.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    protected fun bindLinks(sectionLinks: List<ValidSectionLink>) {
        // Old tiles are dropped and new ones made on each bind; no tile is reused.
        rowLayout.removeAllViews()
        // Four or more columns get 200 dp tiles, and fewer get 264 dp. The height is width × 9 /
        // 16, e.g. 264 gives 148.5 dp.
        val tileWidth = if (columns >= 4) 200f else 264f
        // Links beyond columns are dropped; with Int.MAX_VALUE all of them are shown.
        sectionLinks.take(columns).forEach { link ->
            val tile = TvTile(rowLayout.context, tileWidth, tileWidth * 9 / 16)
            tile.bind(link.title, link.image)
            tile.setOnClickListener { eventHandler.onSectionLinkClick(link) }
            rowLayout.addView(tile)
        }
    }
}

/** Binds a [HeaderItem]: three category or magazine tiles. */
class RelatedMagazinesItem(parent: ViewGroup, eventHandler: TvHomeView.ItemEventHandler) : SectionGridViewHolder(parent, eventHandler, 3) {
    /**
     * A row of another type fails this cast.
     */
    override fun bind(row: TvRow) = bindLinks((row as HeaderItem).sectionLinks)
}

/** Binds a [CommentaryHandler]: four publisher tiles. */
class HiddenCommentOverflowItem(parent: ViewGroup, eventHandler: TvHomeView.ItemEventHandler) : SectionGridViewHolder(parent, eventHandler, 4) {
    override fun bind(row: TvRow) = bindLinks((row as CommentaryHandler).sectionLinks)
}

/** A single row of section tiles, for either kind of section row. */
class ThreadOverflowItem(parent: ViewGroup, eventHandler: TvHomeView.ItemEventHandler) : SectionGridViewHolder(parent, eventHandler, Int.MAX_VALUE) {
    /**
     * A row of any other type gives an empty row.
     */
    override fun bind(row: TvRow) = bindLinks(
        when (row) {
            is HeaderItem -> row.sectionLinks
            is CommentaryHandler -> row.sectionLinks
            else -> emptyList()
        }
    )
}
