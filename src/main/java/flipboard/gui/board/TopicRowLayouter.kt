/*
 * Packs topics greedily into rows that fit the width of a tag row, measuring each title with one
 * reused tag view. addTopics works on a copy of the list and calls fillRow until the copy is
 * empty. Each call takes its topics off the copy and returns a row, which is appended to
 * topicRows. The rows property returns those rows, a single loading row or nothing, depending on
 * the state that callers set.
 */
package flipboard.gui.board

import android.content.Context
import android.view.View

import flipboard.gui.MarginLayout
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

class TopicRowLayouter(context: Context, private val maxTopicsPerRow: Int) {
    private val topicHelper: TopicTagRow = TopicTagRow(context, maxTopicsPerRow)
    /**
     * This one view measures every title, so the helper row must hold at least one tag view.
     */
    private val measureView: TopicTagView = topicHelper.topicTagViews[0] as TopicTagView
    private val loadingRows: List<TopicRow.LoadingRow> = listOf(TopicRow.LoadingRow())
    private val topicRows: MutableList<TopicRow>
    var state: DisplayState = DisplayState.TOPICS_LIST

    private fun fillRow(remainingTopics: MutableList<TopicInfo>): TopicRow.TopicsRow {
        val topicsRow = TopicRow.TopicsRow(maxTopicsPerRow)
        val topicsOnRow: MutableList<TopicInfo> = ArrayList()
        for (topic in remainingTopics) {
            if (topicsRow.topics.size >= maxTopicsPerRow) {
                // No more topics on this row
                break
            }
            measureView.setTopicText(topic.title)
            measureView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

            val topicWidth = MarginLayout.utils.measureWidth(measureView)
            // A title wider than the whole row is dropped. Adding it to topicsOnRow removes it
            // from remainingTopics without placing it on any row, so addTopics still moves forward
            // past it.
            if (topicWidth > topicHelper.totalAvailableWidthForTopicTagViews) {
                // The topic is wider than the screen, so skip it
                topicsOnRow.add(topic)
                continue
            }
            val newRowWidth = topicsRow.usedWidth + topicWidth
            // Example: with 300 available, 220 used and a 100-wide topic, 320 is over the limit.
            // The topic stays in remainingTopics and starts the next row.
            if (newRowWidth > topicHelper.totalAvailableWidthForTopicTagViews) {
                // The topics on this row are complete
                break
            }

            topicsOnRow.add(topic)
            topicsRow.topics.add(topic)
            topicsRow.usedWidth = newRowWidth
        }

        // removeAll matches by equality, so any equal duplicate later in the list is removed too,
        // even if it was not placed.
        remainingTopics.removeAll(topicsOnRow)
        return topicsRow
    }

    val rows: List<TopicRow>
        get() {
            return when (state) {
                DisplayState.HIDE_ALL -> emptyList()
                DisplayState.LOADING -> loadingRows
                else -> topicRows
            }
        }

    fun addTopics(topics: List<TopicInfo>) {
        // Create copy of the list.
        val remainingTopics = topics.toMutableList()
        while (!remainingTopics.isEmpty()) {
            val topicsRow = fillRow(remainingTopics)
            topicRows.add(topicsRow)
        }
    }

    enum class DisplayState {
        TOPICS_LIST,
        LOADING,
        HIDE_ALL
    }

    sealed class TopicRow(val type: Int) {
        class TopicsRow(maxTopicsPerRow: Int) : TopicRow(TYPE_TOPICS) {
            var usedWidth: Int = 0
            val topics: MutableList<TopicInfo> = ArrayList(maxTopicsPerRow)
        }

        class LoadingRow : TopicRow(TYPE_LOADING)

        companion object {
            const val TYPE_TOPICS: Int = 0

            const val TYPE_LOADING: Int = 1
        }
    }

    init {
        topicRows = ArrayList()
    }
}
