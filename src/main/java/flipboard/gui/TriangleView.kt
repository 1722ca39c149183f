/*
 * Draws a filled triangle with a base length and a height, pointing in a set direction with its
 * apex aligned along the base. updatePath always builds the shape pointing up or right. For down
 * or left it sets flipped, and onDraw then rotates the canvas 180 degrees. START and END values
 * are resolved against the layout direction, and onDraw rebuilds the path if that direction has
 * changed since the last build. onMeasure reports the size plus padding and ignores the parent's
 * constraints.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.res3.StyleableIds

/** View that draws a simple filled triangle. */
class TriangleView : View {
    /**
     * baseSize runs along the base and crossSize from the base to the apex; both are in pixels.
     */
    private var baseSize = 0
    private var crossSize = 0

    private var direction = Direction.UP
    private var alignment = Alignment.CENTER

    private var flipped = true
    /**
     * Layout direction at the last path build; -1 matches no real direction.
     */
    private var lastLayoutDirection = -1

    private val paint = Paint().apply {
        style = Paint.Style.FILL
    }

    private val path = Path()

    /**
     * Both sizes stay 0 until setSize is called, so nothing visible is drawn; the paint keeps its
     * default black.
     */
    constructor(context: Context) : super(context) {
        updatePath()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        updatePath()
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, StyleableIds.TriangleView, 0, 0).apply {
            paint.color = getColor(StyleableIds.TriangleView_fillColor, paint.color)
            baseSize = getDimensionPixelSize(StyleableIds.TriangleView_baseSize, baseSize)
            crossSize = getDimensionPixelSize(StyleableIds.TriangleView_crossSize, crossSize)

            // The XML integer is used as an index into the enum, so reordering the constants
            // changes what existing layouts mean; a missing attribute (-1) or an out-of-range
            // value falls back to UP.
            val directionId = getInt(StyleableIds.TriangleView_pointDirection, -1)
            direction = Direction.values().getOrNull(directionId) ?: Direction.UP

            val alignmentId = getInt(StyleableIds.TriangleView_alignment, -1)
            alignment = Alignment.values().getOrNull(alignmentId) ?: Alignment.CENTER

            recycle()
        }
    }

    private fun updatePath() {
        lastLayoutDirection = layoutDirection
        val isRtl = lastLayoutDirection == LAYOUT_DIRECTION_RTL
        val direction = direction.toAbsoluteDirection(isRtl)
        val alignment = alignment.toAbsoluteAlignment(isRtl)
        var length = baseSize.toFloat()
        val breadth = crossSize.toFloat()

        path.reset()

        // DOWN and LEFT are built as UP and RIGHT and are rotated in onDraw.
        flipped = direction == Direction.DOWN || direction == Direction.LEFT

        when (direction) {
            Direction.UP, Direction.DOWN -> {
                path.moveTo(0F, breadth)
                path.lineTo(length, breadth)

                // For UP with base 20, LEFT puts the apex at x 0; DOWN uses 20, which the rotation
                // moves to the left. TOP, BOTTOM and CENTER all centre it at 10.
                val anchor = when (alignment) {
                    Alignment.LEFT -> if (flipped) length else 0F
                    Alignment.RIGHT -> if (flipped) 0F else length
                    else -> length / 2F
                }
                path.lineTo(anchor, 0F)
            }
            else -> {
                path.moveTo(0F, 0F)
                path.lineTo(0F, length)

                // Any alignment other than TOP or BOTTOM centres the apex.
                val anchor = when (alignment) {
                    Alignment.TOP -> if (flipped) length else 0F
                    Alignment.BOTTOM -> if (flipped) 0F else length
                    else -> length / 2F
                }
                // The apex sits at x = breadth, so the unflipped triangle points right.
                path.lineTo(breadth, anchor)
            }
        }
        path.close()

        // Flipped paths are offset by the right and bottom padding because the rotation mirrors
        // them. For example, with width 28, paddingLeft 3, paddingRight 5 and base 20, x covers 5
        // to 25, and after rotation it covers 3 to 23, just inside the left padding.
        val dx = if (flipped) {
            paddingRight.toFloat()
        } else {
            paddingLeft.toFloat()
        }
        val dy = if (flipped) {
            paddingBottom.toFloat()
        } else {
            paddingTop.toFloat()
        }
        path.offset(dx, dy)
    }

    /**
     * Only changes the paint; the new colour shows on the next draw pass.
     */
    fun setFillColor(color: Int) {
        paint.color = color
    }

    /**
     * Rebuilds the path only when a size really changes; the measured size follows on the next
     * measure pass.
     */
    fun setSize(newBaseSize: Int, newCrossSize: Int) {
        if (baseSize != newBaseSize || crossSize != newCrossSize) {
            baseSize = newBaseSize
            crossSize = newCrossSize
            updatePath()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Checks the unresolved fields, since only START and END depend on layout direction.
        if ((direction.isRelative() || alignment.isRelative()) && lastLayoutDirection != layoutDirection) {
            updatePath()
        }
        val width = measuredWidth
        val height = measuredHeight
        // The rotation is about the view's centre, and it is wrapped in save and restore so it
        // does not affect later drawing.
        if (flipped) {
            canvas.save()
            canvas.rotate(180F, width / 2F, height / 2F)
        }
        canvas.drawPath(path, paint)
        if (flipped) {
            canvas.restore()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthPadding = paddingLeft + paddingRight
        val heightPadding = paddingTop + paddingBottom
        when (direction) {
            // For UP with base 20, cross 10 and padding 4 on each side, this gives 28 by 18; LEFT
            // and RIGHT swap the two sizes.
            Direction.UP, Direction.DOWN -> setMeasuredDimension(baseSize + widthPadding, crossSize + heightPadding)
            else -> setMeasuredDimension(crossSize + widthPadding, baseSize + heightPadding)
        }
    }

    var pointDirection: Direction
        get() = direction
        set(value) {
            // A switch between the vertical and horizontal directions swaps the width and height
            // from onMeasure.
            if (direction != value) {
                direction = value
                updatePath()
            }
        }

    enum class Direction(private val relative: Boolean = false) {
        UP,
        DOWN,
        LEFT,
        RIGHT,
        START(true),
        END(true),
        ;

        /**
         * Returns whether this direction is relative or not.
         *
         * A relative direction depends on the layout direction and cannot be interpreted without
         * examining it. An absolute direction can be treated as a concrete direction.
         */
        fun isRelative(): Boolean {
            return relative
        }

        /**
         * Converts this direction to an absolute direction if it is relative.
         */
        fun toAbsoluteDirection(isRtl: Boolean): Direction {
            // In left-to-right layouts START becomes LEFT and END becomes RIGHT; in right-to-left
            // layouts they are swapped.
            return when (this) {
                START -> if (isRtl) RIGHT else LEFT
                END -> if (isRtl) LEFT else RIGHT
                else -> this
            }
        }
    }

    private enum class Alignment(private val relative: Boolean = false) {
        CENTER,
        TOP,
        BOTTOM,
        LEFT,
        RIGHT,
        START(true),
        END(true),
        ;

        fun isRelative(): Boolean {
            return relative
        }

        fun toAbsoluteAlignment(isRtl: Boolean): Alignment {
            return when (this) {
                START -> if (isRtl) RIGHT else LEFT
                END -> if (isRtl) LEFT else RIGHT
                else -> this
            }
        }
    }
}
