/*
 * A deferred action that asks the carousel to create a board from the captured topic.
 */
package flipboard.gui

import flipboard.model.TopicInfo

internal class TopicInfoAction(
        private val carousel: HomeCarouselView,
        private val topic: TopicInfo
) : () -> Unit {
    override fun invoke() {
        carousel.createBoardFromTopic(topic)
    }
}
