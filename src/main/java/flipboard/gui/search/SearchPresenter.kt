package flipboard.gui.search

import android.view.View
import android.view.ViewGroup
import app.search.items.SearchView2
import flipboard.activities.FlipboardActivity
import flipboard.gui.ExploreTabPresenter

/** The search tab: hosts a [SearchView2] that opens the chosen result; [targetSubtabId] names the result category asked for, if any. */
class SearchPresenter(
    activity: FlipboardActivity,
    container: ViewGroup?,
    val targetSubtabId: String?
) : ExploreTabPresenter {
    private val searchView = SearchView2(activity, null, false, null)

    override fun getView(): View = searchView.contentView

    override fun release() {
        searchView.release()
    }
}
