/*
 * After topics load, pops the switcher to its root and fetches boards for the first topic's remote
 * id. The fetch uses the TocSection's version, and its results go to a TopicBoardsHandler.
 */
package flipboard.gui.section

import flipboard.model.TocSection
import flipboard.gui.section.FeedItemLessLikeThisOptions.TopicItem

class TopicsLoadHandler(private val instance: FastSectionSwitcher, private val section: TocSection) : (List<TopicItem>) -> Unit {
	override fun invoke(response: List<TopicItem>) {
		this.onTopicsLoaded(response)
	}

	fun onTopicsLoaded(topics: List<TopicItem>) {
		instance.popToRoot()
		// Requires a non-empty list, since first() throws on empty input.
		FastSectionSwitcher.fetchBoards(instance.activity, true, topics.first().remoteId, instance.mainSection, section.version, instance.navFrom, TopicBoardsHandler(instance))
	}
}
