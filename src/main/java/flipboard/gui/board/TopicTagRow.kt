/*
 * A horizontal row that holds a fixed count of inflated topic tag views, with fixed-width spacers
 * between them. The constructor works out once how much width is left for those views. That width
 * comes from the screen width, not from the row's measured width, so it does not change on
 * relayout.
 */
package flipboard.gui.board

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import flipboard.gui.TopicTagView
import resources.R
import app.android.util.BottomSheetUtil

@SuppressLint("ViewConstructor")
class TopicTagRow(context: Context, maxTopicsPerRow: Int)
    : LinearLayout(context) {

    private val horizontalPadding = context.resources.getDimensionPixelSize(R.dimen.topic_tag_row_padding_horizontal)
    private val spaceWidth = context.resources.getDimensionPixelSize(R.dimen.topic_tag_row_spacing)
    val topicTagViews: List<TopicTagView>
    private val totalAvailableWidth: Int

    init {
        // The count must be at least 1. With 0, the spacer term below would be negative and would
        // add width.
        if (maxTopicsPerRow < 1) {
            throw IllegalArgumentException("maxTopicsPerRow must be >= 1")
        }
        // The padding is set first, so paddingLeft and paddingRight already hold these values when
        // the width is worked out.
        setPadding(horizontalPadding, 0, horizontalPadding, 0)
        orientation = HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Create as many as necessary, and add one at a time
        topicTagViews = mutableListOf<TopicTagView>().apply {
            repeat(maxTopicsPerRow) {
                add(inflateTopicTagView(this@TopicTagRow))
            }
        }
        // Add them to ourselves, with a spacer between neighbouring views
        (0 until maxTopicsPerRow).forEach { index ->
            if (index > 0) {
                // Spacers go only between views, so n views get n-1 spacers, which matches the
                // (maxTopicsPerRow - 1) term below.
                addView(Space(context), spaceWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            addView(topicTagViews[index])
        }

        // Screen width left for the tag views once padding and spacers are taken off
        var availableWidth = BottomSheetUtil.screenWidthPx() - paddingLeft - paddingRight
        // For example, a 1080px screen with 16px padding on each side, 8px spacing and 3 tags
        // leaves 1080 - 32 - 16 = 1032px.
        availableWidth -= (maxTopicsPerRow - 1) * spaceWidth
        totalAvailableWidth = availableWidth
    }

    /**
     * Inflating with attachToRoot false does not add the view to the row; the init loop adds it,
     * so the spacers can go in between.
     */
    private fun inflateTopicTagView(parent: ViewGroup): TopicTagView =
            LayoutInflater.from(parent.context).inflate(R.layout.topic_tag, parent, false) as TopicTagView

    val totalAvailableWidthForTopicTagViews: Int
        get() = totalAvailableWidth
}
