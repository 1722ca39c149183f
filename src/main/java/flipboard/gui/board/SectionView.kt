package flipboard.gui.board

import android.os.Bundle
import flipboard.model.FeedItem
import flipboard.service.Section

/** A presenter showing the feed of one section, as hosted by the home carousel and the section screen. */
interface SectionView {
    fun saveState(): Bundle?
    fun isFirstPage(): Boolean
    fun scrollToPage(pageIndex: Int)
    fun onVisibilityChanged(visible: Boolean)
    fun getItems(): List<FeedItem>?
    fun setRefreshEnabled(enabled: Boolean, animate: Boolean)
    fun refresh()
    fun isNglEnabled(): Boolean
    fun getCurrentSection(): Section?
    fun onCreate(bundle: Bundle?)
    fun onDestroy()

    /** Whether the state from [saveState] only matters for this run and should not be kept across a process restart. */
    fun isStateTransient(): Boolean = false

    /** Called when the hosting activity comes back from being stopped. */
    fun onRestart() {
    }
}
