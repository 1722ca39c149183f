/*
 * A function object whose every invoke returns a new empty ArrayList for weak references to
 * commentary-changed observers. The list starts with capacity for five entries and grows past that
 * as needed.
 */
package flipboard.model

import java.lang.ref.WeakReference

internal object FeedItemCommentaryChangedObserversClosure2 :
    () -> MutableList<WeakReference<FeedItem.CommentaryChangedObserver>> {
    override fun invoke(): MutableList<WeakReference<FeedItem.CommentaryChangedObserver>> {
        val commentaryObservers = ArrayList<WeakReference<FeedItem.CommentaryChangedObserver>>(5)
        return commentaryObservers
    }
}
