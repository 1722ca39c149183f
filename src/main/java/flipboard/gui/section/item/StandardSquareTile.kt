/*
 * Builds a square tile whose layout is chosen by the dimensionConstrained styled attribute. It
 * then hands the inflated image, title and two subtitle views to the BaseTileView fields.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StyleableIds

internal class StandardSquareTile @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleRes: Int = 0) : BaseTileView(context, attrs, defStyleRes) {

    private lateinit var dimensionConstrained: DimensionConstraint

    init {
        val array = context.obtainStyledAttributes(attrs, StyleableIds.StandardSquareTile, 0, 0)
        // A missing attribute reads as -1, and -1 or any out-of-range ordinal gives null from
        // getOrNull, so both fall back to HEIGHT.
        dimensionConstrained = DimensionConstraint.values().getOrNull(array.getInt(StyleableIds.StandardSquareTile_dimensionConstrained, -1))
            ?: DimensionConstraint.HEIGHT
        array.recycle()

        val layoutResId = when (dimensionConstrained) {
            DimensionConstraint.HEIGHT -> StringIds.standard_square_tile_height
            DimensionConstraint.WIDTH -> StringIds.standard_square_tile_width
        }

        ViewGroup.inflate(context, layoutResId, this)

        // These lookups must run after inflation because the ids exist only inside the chosen
        // layout.
        imageView = findViewById(IdRes.tile_image_view)
        titleView = findViewById(IdRes.tile_title_view)
        primarySubTitleView = findViewById(IdRes.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(IdRes.tile_secondary_subtitle_view)
    }
}
