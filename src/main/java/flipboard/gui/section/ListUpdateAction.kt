/*
 * Row click that shows topic options for an item by passing the activity, item, section, source
 * and the topic list captured at construction to showTopicOptions.
 */
package flipboard.gui.section

import app.ads2.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

internal class ListUpdateAction(val activity: FlipboardActivity, val item: FeedItem, val section: Section, val source: String, val topics: List<FeedItemLessLikeThisOptions.TopicItem>) : (ActionListItemHolder) -> Unit {
    override fun invoke(holder: ActionListItemHolder) {
        FeedItemLessLikeThisOptions.showTopicOptions(activity, item, section, source, topics)
    }
}
