/*
 * A function object whose each invoke returns CommentaryResult.Item.make().
 */
package flipboard.model

internal object FeedItemCommentaryClosure2 : () -> CommentaryResult.Item {
    override fun invoke(): CommentaryResult.Item {
        return CommentaryResult.Item.make()
    }
}
