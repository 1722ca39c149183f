/*
 * Shows up to twenty avatars in one row, each shifted right by the avatar size minus the overlap.
 * setFacePileList stores the items, grows a reused pool of FLMediaView children, loads images into
 * the first ones and requests layout. onMeasure then works out how many avatars fit the width and
 * sets visibility again. onLayout places the visible children left to right at that step.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.annotation.ColorInt
import flipboard.gui.FLMediaView
import flipboard.gui.MarginLayout
import flipboard.gui.bindDimen
import flipboard.gui.section.SectionCoverUtil
import res.Dimens
import app.android.util.LazyValue

/**
 * Custom view to display avatars in an overlapping style.
 */
class OverlappingFacePileView(
    context: Context,
    attrs: AttributeSet
) : MarginLayout(context, attrs) {

    var avatarSize: Int by LazyValue { resources.getDimensionPixelSize(Dimens.face_pile_avatar_size) }

    private var avatarOverlap: Int by LazyValue { resources.getDimensionPixelSize(Dimens.face_pile_avatar_overlap) }

    /**
     * This is the horizontal step between avatar left edges. For example, a size of 40 and an
     * overlap of 10 give 30.
     */
    private val avatarSpacing get() = avatarSize - avatarOverlap

    private val borderThicknessPx by bindDimen(Dimens.face_pile_border_thickness)

    private var facePileBorderColor: Int = Color.WHITE

    private var facePileList: List<FacePileItem> = emptyList()

    /**
     * This child pool only grows; views beyond the current list are hidden rather than removed.
     */
    private val avatarViewList = ArrayList<FLMediaView>()

    fun setFacePileBorderColor(@ColorInt color: Int) {
        facePileBorderColor = color
    }

    fun setFacePileList(list: List<FacePileItem>) {
        this.facePileList = list

        val total = list.size.coerceAtMost(MAX_AVATARS_LIMIT)
        // Only the shortfall is created, so a list no longer than the pool gives a zero or
        // negative delta and the loop adds nothing.
        val delta = total - avatarViewList.size
        for (i in 0 until delta) {
            val view = FLMediaView(context).also {
                it.layoutParams = MarginLayoutParams(avatarSize, avatarSize)
            }
            avatarViewList += view
            addView(view)
        }

        // Every pooled view is visited so that views left over from a longer earlier list are set
        // to GONE.
        avatarViewList.forEachIndexed { index, view ->
            if (index < total) {
                view.visibility = View.VISIBLE
                facePileList[index].let {
                    SectionCoverUtil.loadImageInto(
                        context,
                        it.displayName,
                        it.displayUrl,
                        view,
                        avatarSize,
                        borderThicknessPx,
                        facePileBorderColor
                    )
                }
            } else {
                view.visibility = View.GONE
            }
        }
        requestLayout()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var currentLeft = paddingLeft
        val y = paddingTop
        val parentHeight = b - t - paddingBottom
        avatarViewList.forEach { view ->
            if (view.visibility != View.GONE) {
                MarginLayout.layoutHorizontally(view, currentLeft, y, parentHeight, Gravity.CENTER)
                currentLeft += avatarSpacing
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxAvatarWidth = (parentWidth - paddingLeft - paddingRight).coerceAtLeast(0)
        // The first avatar needs a full size and each further one a step. So a width of 200, an
        // overlap of 10 and a step of 30 give (200 - 10) / 30 = 6 avatars, whose row is 40 + 5 *
        // 30 = 190 wide.
        val eligibleViewCount = (maxAvatarWidth - avatarOverlap) / avatarSpacing
        avatarViewList.forEachIndexed { index, view ->
            view.visibility = if (index < eligibleViewCount && index < facePileList.size) View.VISIBLE else View.GONE
            if (view.visibility != View.GONE) {
                measureChildView(view, widthMeasureSpec, heightMeasureSpec)
            }
        }
        val visibleCount = avatarViewList.size.coerceAtMost(eligibleViewCount)
        // The width is one full avatar plus a step for each further one, with the count taken from
        // the pool size capped by the fit count. The height is one avatar plus padding.
        val measuredWidth = paddingLeft + avatarSize + avatarSpacing * (visibleCount - 1) + paddingRight
        val measuredHeight = paddingTop + avatarSize + paddingBottom
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    class FacePileItem(
        val displayName: String,
        val displayUrl: String?
    )

    companion object {
        private const val MAX_AVATARS_LIMIT = 20
    }
}
