package flipboard.gui.actionbar

import android.view.View
import android.view.View.OnAttachStateChangeListener
import flipboard.model.FeedItem

/**
 * Registers the [CommentaryListener] on the item while the view is attached.
 */
class AttachStateListener internal constructor(private val item: FeedItem, private val listener: CommentaryListener) : OnAttachStateChangeListener {
    /**
     * The listener observes the item only while the view is attached, so a detached view keeps no
     * registration on it.
     */
    override fun onViewAttachedToWindow(v: View) {
        item.addObserver(listener)
    }

    override fun onViewDetachedFromWindow(v: View) {
        item.removeObserver(listener)
    }
}
