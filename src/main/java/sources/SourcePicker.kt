/*
 * Builds a scrolling list of tappable rows for choosing a board source. The first row sends a
 * fresh SearchResultItem to onSearchPicked. After it comes one row for each followed topic section
 * that isSource rejects, and tapping that row sends the single topic to onTopicsPicked.
 */
package sources

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.FeedItemLessLikeThisOptions.TopicItem
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import resources.R

/**
 * Lets the user pick a source to add to a board: one of the topics they follow that is not a source yet, or a search.
 */
class SourcePicker(
    private val activity: FlipboardActivity,
    private val onTopicsPicked: (List<TopicItem>) -> Unit,
    private val isSource: (Section) -> Boolean,
    private val onSearchPicked: (SearchResultItem) -> Unit
) {
    /**
     * The user's sections are read once here, so the returned view does not change when they
     * change later.
     */
    fun createView(): View {
        val list = LinearLayout(activity)
        list.orientation = LinearLayout.VERTICAL
        list.addView(row(activity.getString(R.string.add_sources_row_title)) { onSearchPicked(SearchResultItem()) })
        FlipboardManager.instance.user.sections
            .filter { it.isTopic() && !isSource(it) }
            .forEach { section ->
                list.addView(row(section.title ?: section.remoteId) {
                    // Each row passes a one-item list, and the item's title may be null even when
                    // the row shows the remote id.
                    onTopicsPicked(listOf(TopicItem(section.remoteId, section.title)))
                })
            }
        val scrollView = ScrollView(activity)
        scrollView.addView(list)
        return scrollView
    }

    private fun row(title: String, onClick: () -> Unit): View {
        // 16 dp is converted to pixels and truncated, e.g. 16 × 2.625 = 42 px.
        val padding = (activity.resources.displayMetrics.density * 16).toInt()
        return TextView(activity).apply {
            text = title
            setPadding(padding, padding, padding, padding)
            setOnClickListener { onClick() }
        }
    }
}
