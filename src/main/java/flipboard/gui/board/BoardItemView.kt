/*
 * Lays out one board row by hand: the image at the start edge, a title with a trailing icon
 * stacked above a personalize button, and a reorder handle then a remove button at the end edge.
 * Measuring sizes the fixed children first so the title gets the leftover width, and layout walks
 * cursors in from each edge, mirrored for right-to-left.
 */
package flipboard.gui.board

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.MarginLayout
import flipboard.gui.bindView
import app.res3.ColorRes
import app.res3.IdRes
import app.res3.StringIds
import app.android.util.getThemeDataValue

class BoardItemView(context: Context) : MarginLayout(context) {
    val itemImageView: ImageView by bindView(IdRes.board_item_image)
    val titleTextView: TextView by bindView(IdRes.board_item_title)
    val titleIconView by bindView<View>(IdRes.board_item_title_icon)
    val personalizeButton: View by bindView(IdRes.board_item_personalize)
    val removeButton: ImageView by bindView(IdRes.board_item_remove)
    val reorderHandleView: View by bindView(IdRes.board_item_reorder_handle)

    init {
        inflate(context, StringIds.board_item_view, this)
        setBackgroundColor(context.getThemeDataValue(ColorRes.CONTENT_BACKGROUND))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL

        // Starts at the right edge in RTL and at 0 otherwise; the calls that add their result move
        // it past each placed child.
        var currentLeft = if (isRtl) width else 0
        //image
        currentLeft += layoutStartOrEnd(itemImageView, currentLeft, 0, height, Gravity.CENTER_VERTICAL, isRtl)

        //texts: the title row sits above the personalize button, the pair centered vertically
        val titleTextHeight = getOuterHeight(titleTextView)
        val titleIconHeight = getOuterHeight(titleIconView)
        val maxTitleHeight = maxOf(titleTextHeight, titleIconHeight)
        val personalizeHeight = getOuterHeight(personalizeButton)
        // Vertical space left after the tallest title element and the button. For example, height
        // 100, title 20, icon 24 and button 30 give 100 - 24 - 30 = 46.
        val maxTextHeight = height + 0 - maxTitleHeight - personalizeHeight
        // Half the leftover goes below the button, so the title row and button are centered as a
        // pair: 100 - 23 = 77.
        val personalizeBottom = height - maxTextHeight / 2
        layoutStartOrEnd(
            personalizeButton,
            currentLeft,
            0,
            personalizeBottom,
            Gravity.BOTTOM,
            isRtl
        )

        // Bottom of the title row (77 - 30 = 47). Each title element is raised by half its
        // shortfall from the tallest, so the 20 px title ends at 45 and the icon at 47.
        val maxTextHeightPosition = personalizeBottom - personalizeHeight

        currentLeft += layoutStartOrEnd(
            titleTextView,
            currentLeft,
            0,
            maxTextHeightPosition - ((maxTitleHeight - titleTextHeight) / 2),
            Gravity.BOTTOM,
            isRtl
        )
        layoutStartOrEnd(
            titleIconView,
            currentLeft,
            0,
            maxTextHeightPosition - ((maxTitleHeight - titleIconHeight) / 2),
            Gravity.BOTTOM,
            isRtl
        )

        //right side
        var rightWidth = width
        if (isRtl) {
            rightWidth = 0
        }
        // The handle takes the outermost end slot, and the remove button sits inward of it.
        rightWidth += layoutEndOrStart(reorderHandleView, rightWidth, 0, height, Gravity.CENTER_VERTICAL, isRtl)
        layoutEndOrStart(removeButton, rightWidth, 0, height, Gravity.CENTER_VERTICAL, isRtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureChildView(itemImageView, widthMeasureSpec, heightMeasureSpec)

        var currentWidth = 0
        currentWidth += getMeasuredWidthWithMargins(itemImageView)

        measureChildView(removeButton, widthMeasureSpec, heightMeasureSpec)
        currentWidth += getMeasuredWidthWithMargins(removeButton)

        measureChildView(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        currentWidth += getMeasuredWidthWithMargins(reorderHandleView)

        measureChildWithMargins(personalizeButton, widthMeasureSpec, currentWidth, heightMeasureSpec, 0)
        measureChildView(titleIconView, widthMeasureSpec, heightMeasureSpec)
        currentWidth += getMeasuredWidthWithMargins(titleIconView)
        // The personalize button was measured before the icon width was added to the total, so
        // only the title loses width to the icon.
        measureChildWithMargins(titleTextView, widthMeasureSpec, currentWidth, heightMeasureSpec, 0)
    }
}
