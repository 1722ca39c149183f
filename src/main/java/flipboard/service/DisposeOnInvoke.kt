/*
 * Invoking records an impression on the tracker; a null tracker makes it a no-op.
 */
package flipboard.service

import app.ads.AdSessionTracker

internal class DisposeOnInvoke(private val ads: AdSessionTracker?) : () -> Unit {
    override fun invoke() {
        ads?.recordImpression()
    }
}
