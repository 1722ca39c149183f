/*
 * Replaces the paginator's current ad with the given holder first, so the placement attempt that
 * follows runs after the replacement.
 */
package flipboard.gui.section

import flipboard.service.AdManager

internal class PageRefreshAction(val paginator: SectionPaginator, val holder: AdManager.AdHolder) : Function0<Unit> {
    override fun invoke() {
        paginator.currentAd = holder
        paginator.tryPlaceAd()
    }
}
