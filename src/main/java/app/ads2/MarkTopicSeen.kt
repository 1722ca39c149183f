/*
 * Records the topic-added check-it-out comm as seen; TopicAddedAction runs it on dismissal.
 */
package app.ads2

internal object MarkTopicSeen : () -> Unit {
    override fun invoke() {
        UserCommSeenStore.setSeen("topic_added_to_home_check_it_out", true)
    }
}
