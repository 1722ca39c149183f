/*
 * Draws an anti-aliased badge: a filled circle in the badge color with a white outline, sized to
 * the view's smaller side. Both paints are set up once at construction and reused on every draw.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import res.R
import app.android.util.getColorCompat

class NotificationBadgeView(context: Context, attrs: AttributeSet) : View(context, attrs) {
	private val fillPaint = Paint()
	private val strokePaint = Paint()

	init {
		fillPaint.color = context.getColorCompat(R.color.notification_badge)
		fillPaint.style = Paint.Style.FILL
		fillPaint.isAntiAlias = true
		strokePaint.color = Color.WHITE
		strokePaint.style = Paint.Style.STROKE
		// The stroke width comes from a dimension resource and also shrinks the radius in onDraw.
		strokePaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.notification_badge_stroke_width).toFloat()
		strokePaint.isAntiAlias = true
	}

	override fun onDraw(canvas: Canvas) {
		val centerX = width / 2.0f
		val centerY = height / 2.0f
		// Half the stroke lies outside the circle's edge, so subtracting the full width keeps the
		// outline inside the view. For example, a 20x24 view with a 2px stroke gives radius (20 -
		// 2) / 2 = 9.
		val radius = (Math.min(width, height) - strokePaint.strokeWidth) / 2.0f
		canvas.drawCircle(centerX, centerY, radius, fillPaint)
		// The outline is drawn after the fill so it sits on top of it.
		canvas.drawCircle(centerX, centerY, radius, strokePaint)
		super.onDraw(canvas)
	}
}
