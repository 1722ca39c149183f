package app.melsarix

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImageManager
import flipboard.model.TocSection

/** The profile's grid of the user's storyboards; tapping a tile hands its section to [onTileClick]. */
class StoryboardsController(context: Context, private val onTileClick: (TocSection) -> Unit) {
    private val items = mutableListOf<TocSection>()
    private val adapter = StoryboardAdapter()

    val view: RecyclerView = RecyclerView(context).apply {
        // Two tiles per row.
        layoutManager = GridLayoutManager(context, 2)
        adapter = this@StoryboardsController.adapter
    }

    fun setItems(sections: List<TocSection>) {
        // The sections are copied into this list, so later changes to the caller's list do not
        // reach the grid until setItems runs again.
        items.clear()
        items.addAll(sections)
        adapter.notifyDataSetChanged()
    }

    fun scrollToTop() {
        view.scrollToPosition(0)
    }

    private inner class StoryboardAdapter : RecyclerView.Adapter<TileHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TileHolder(parent.context)

        override fun onBindViewHolder(holder: TileHolder, position: Int) = holder.bind(items[position])
    }

    private inner class TileHolder(context: Context) : RecyclerView.ViewHolder(FrameLayout(context)) {
        private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        private val titleView = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            // The shadow keeps the white title readable over light images.
            setShadowLayer(4f, 0f, 1f, Color.BLACK)
        }

        init {
            // Tiles are 160 dp tall with 8 dp title padding, e.g. 480 px and 24 px at density 3.
            val size = (160 * context.resources.displayMetrics.density).toInt()
            val padding = (8 * context.resources.displayMetrics.density).toInt()
            titleView.setPadding(padding, padding, padding, padding)
            (itemView as FrameLayout).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
                addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                addView(titleView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            }
        }

        fun bind(section: TocSection) {
            titleView.text = section.title
            // The old image is cleared first because holders are reused; otherwise a section
            // without an image would show the previous tile's picture.
            imageView.setImageDrawable(null)
            section.image?.let { ImageManager.with(itemView.context).load(it).centerCrop().into(imageView) }
            // The listener is set on every bind so a reused tile opens the section it now shows.
            itemView.setOnClickListener { onTileClick(section) }
        }
    }
}
