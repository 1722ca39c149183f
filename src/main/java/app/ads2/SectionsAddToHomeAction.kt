/*
 * Adds a section for every topic in the set's iteration order with the "local_prompt" source. It
 * passes true as the third argument only where the position equals selectedIndex.
 */
package app.ads2

import flipboard.model.TopicInfo
import flipboard.service.User2 as UserSession2

internal class SectionsAddToHomeAction(private val topics: Set<TopicInfo>, private val user: UserSession2,
                                       private val selectedIndex: Int): () -> Unit {
    override fun invoke() {
        for ((index, topic) in topics.withIndex()) {
            val section = user.getSectionById(topic.remoteid)
            user.addSection(section, true, index == selectedIndex, "local_prompt", null, null)
        }
    }
}
