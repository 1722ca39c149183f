/*
 * Maps a topic to its remoteid.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo

internal object RemoteIdMapper : (TopicInfo) -> CharSequence {
    override fun invoke(topicInfo: TopicInfo): CharSequence {
        return topicInfo.remoteid
    }
}
