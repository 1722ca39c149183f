/*
 * Builds a contents grid tile entirely in code, with a cropped image filling the tile, a two-line
 * white shadowed title along the bottom and a square options button in the top end corner. Setting
 * section fills the title and starts an image load into imageView through ImageManager.
 * setPlaceholderResId paints the tile's background, which shows wherever no image has been drawn.
 */
package app.toc

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ads2.ImageManager
import flipboard.gui.FLMediaView
import flipboard.model.Image
import flipboard.service.Section
import res.R

/** A contents tile: the section's cover image over a placeholder color, its title, and an options button. */
class TocTileView(context: Context) : FrameLayout(context) {
    val imageView = FLMediaView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setShadowLayer(4f, 0f, 1f, Color.BLACK)
        maxLines = 2
    }
    /**
     * The id lets the options button be found by id within the tile.
     */
    private val optionsView = ImageView(context).apply { id = R.id.toc_grid_tile_options; setImageResource(android.R.drawable.ic_menu_more) }

    var section: Section? = null
        set(value) {
            field = value
            titleView.text = value?.displayTitle
            val image: Image? = value?.getTocItem()?.availableImage
            // When the new section has no available image, no load starts and imageView keeps
            // whatever it showed before; only the title is reset, to null when section is null.
            if (image != null) {
                ImageManager.with(context).load(image).centerCrop().into(imageView)
            }
        }

    init {
        // Converts dp to px with truncation: at density 2.0 the padding is 24 px and the button 80
        // px, and at 1.5 they are 18 and 60.
        val padding = (12 * resources.displayMetrics.density).toInt()
        val optionsSize = (40 * resources.displayMetrics.density).toInt()
        titleView.setPadding(padding, padding, padding, padding)
        // Children draw in the order they are added, so the title and the button paint over the
        // image.
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        addView(optionsView, LayoutParams(optionsSize, optionsSize, Gravity.TOP or Gravity.END))
        // The width fills the parent, while the height is the grid's column-width dimension in
        // pixels.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.toc_grid_column_width))
    }

    fun setPlaceholderResId(colorResId: Int) {
        // Takes a color resource id, not a drawable, and resolves it for the tile's context.
        setBackgroundColor(ContextCompat.getColor(context, colorResId))
    }
}
