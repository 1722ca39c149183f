/*
 * A function object that builds a new FeedItemDiffCallback on each invoke.
 */
package flipboard.model

internal object FeedItemCompanionDiffUtilItemCallbackClosure2 : () -> FeedItemDiffCallback {
    override fun invoke(): FeedItemDiffCallback = FeedItemDiffCallback()
}
