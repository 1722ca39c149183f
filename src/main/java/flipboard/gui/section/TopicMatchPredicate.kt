/*
 * True when the section's remote id equals any topic's remoteid; an empty topic list always gives
 * false.
 */
package flipboard.gui.section

import flipboard.model.TopicInfo
import flipboard.service.Section

class TopicMatchPredicate(val topics: List<TopicInfo>) : (Section) -> Boolean {

	override fun invoke(value: Section): Boolean {
		return topics.any { value.remoteId == it.remoteid }
	}
}
