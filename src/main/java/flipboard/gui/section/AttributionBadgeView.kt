/*
 * Paints a filled circle with a white outline behind the view's icon. The attribution type picks
 * the icon and the fill colour together. Until setAttribution is called, the fill uses the Paint's
 * default colour.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import res.R
import app.android.util.getColorCompat

internal class AttributionBadgeView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {

    /**
     * ADD, COMMENT and LIKE share one background colour; only TWEET uses its own.
     */
    enum class AttributionType(val iconResId: Int, val colorResId: Int) {
        ADD(R.drawable.attribution_add, R.color.attribution_badge_background),
        COMMENT(R.drawable.attribution_comment, R.color.attribution_badge_background),
        LIKE(R.drawable.attribution_like, R.color.attribution_badge_background),
        TWEET(R.drawable.attribution_tweet, R.color.attribution_badge_tweet)
    }

    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val strokePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(R.dimen.attribution_badge_stroke_width).toFloat()
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Half of the stroke lies outside the radius, so the stroke width is subtracted to keep
        // the outline inside the view: a 48 px view with a 4 px stroke gives a radius of 22, and
        // the outer edge reaches 24.
        val radius = (Math.min(width, height) - strokePaint.strokeWidth) / 2f
        // The fill is drawn first and the outline on top of it; super.onDraw comes last so the
        // icon sits above both.
        canvas.drawCircle(cx, cy, radius, fillPaint)
        canvas.drawCircle(cx, cy, radius, strokePaint)
        super.onDraw(canvas)
    }

    fun setAttribution(type: AttributionType) {
        setImageResource(type.iconResId)
        fillPaint.color = context.getColorCompat(type.colorResId)
    }
}
