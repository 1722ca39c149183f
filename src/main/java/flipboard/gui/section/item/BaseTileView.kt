/*
 * Abstract constraint-layout tile that, when constructed, gives itself wrap-width, match-height
 * layout params, the tile background and outline clipping. It holds title, two subtitle and image
 * views, plus an optional feed item or suggested section, for subclasses to fill.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import res.DrawableRes

/**
 * Base for tile views that show a feed item or a suggested section.
 */
abstract class BaseTileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleRes: Int = 0 ) : ConstraintLayout(context, attrs, defStyleRes) {
    init {
        layoutParams = ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        background = AppCompatResources.getDrawable(context, DrawableRes.tile_background)
        // Clips children to the view's outline, which by default follows the background drawable's
        // shape.
        clipToOutline = true
    }

    lateinit var titleView: TextView
    lateinit var primarySubTitleView: TextView
    lateinit var secondarySubTitleView: TextView
    lateinit var imageView: FLMediaView
    var tileItem: FeedItem? = null
    var suggestedSection: Section? = null
}
