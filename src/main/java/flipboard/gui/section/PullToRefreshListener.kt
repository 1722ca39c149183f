package flipboard.gui.section

import flipboard.flip.FlipView
import flipboard.gui.board.SectionView

/** Flips the arrow and text of [page] while it is pulled, and refreshes [sectionView] when released past the threshold. */
open class PullToRefreshListener(private val page: PullToRefreshPage, private val sectionView: SectionView) : FlipView.OverFlipListener {
    override fun onOverFlip(amount: Float, overThreshold: Boolean) {
        page.willRefresh = overThreshold
    }

    override fun onOverFlipReleased(overThreshold: Boolean) {
        page.willRefresh = false
        if (overThreshold) {
            sectionView.refresh()
        }
    }
}

/** Pull-to-refresh for the text-only top page shown when sync is disabled. */
class PullToRefreshStateListener(page: PullToRefreshPage, sectionView: SectionView) : PullToRefreshListener(page, sectionView)
