/*
 * Inflates the tile layout into this view and fills the four image, title and subtitle references
 * from it, which must be assigned after inflation because the lookups search the inflated
 * children.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import app.res3.IdRes
import app.res3.StringIds

class TileItemView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleRes: Int = 0
) : BaseTileView(context, attrs, defStyleRes) {
    init {
        inflate(context, StringIds.tile_item, this)

        imageView = findViewById(IdRes.tile_image_view)
        titleView = findViewById(IdRes.tile_title_view)
        primarySubTitleView = findViewById(IdRes.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(IdRes.tile_secondary_subtitle_view)
    }
}
