/*
 * Builds a horizontal FlipView paged by a TocPagerAdapter. It offers calls that move the view to
 * the tiles page or open the search, notifications and profile dialogs through the adapter. Page
 * state is saved and restored as a Parcelable through the FlipView.
 */
package app.raldatec

import android.os.Parcelable
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.home.RaldaTecActivity

class TocController(
    activity: FlipboardActivity,
    private val model: RaldaTecActivity.TocViewModel
) {
    /**
     * Set in init; flipView is initialized before init runs, which matters because the adapter is
     * built with it as root.
     */
    private val adapter: TocPagerAdapter

    val flipView: FlipView = FlipView(activity).apply {
        orientation = FlipView.Orientation.HORIZONTAL
    }

    init {
        val pagerAdapter = TocPagerAdapter(
            activity = activity,
            model = model,
            root = flipView
        )
        flipView.setAdapter(pagerAdapter)
        adapter = pagerAdapter

        // When remote config holds "open_on_tiles", the view starts on the tiles page instead of
        // page 0, which is the cover when one exists.
        if (FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") == "open_on_tiles") {
            flipView.setCurrentPageIndex(TocPagerAdapter.tocIndex)
        }
    }

    fun openSearch(s: String?) {
        // Search flips to the tiles page first, while notifications and profile open without
        // changing the page.
        showTocPage()
        adapter.showSearch(s)
    }

    fun openNotifications() {
        adapter.showNotifications()
    }

    fun openProfile() {
        adapter.showProfile()
    }

    fun showTocPage() {
        flipView.setCurrentPageIndex(TocPagerAdapter.tocIndex)
    }

    fun restoreState(state: Parcelable) {
        flipView.onRestoreInstanceState(state)
    }

    fun saveState(): Parcelable {
        return flipView.onSaveInstanceState()
    }
}
