/*
 * Writes a debug line for each section load to the section_load log; nothing is formatted when
 * that log is disabled.
 */
package flipboard.service

import app.ads2.FlipLog

/** Logs each finished load of a section's items. */
object SectionLoadTracker {
    private val log = FlipLog.getOrCreate("section_load")

    fun trackLoad(remoteId: String, sectionId: String, isLoadMore: Boolean, inHomeCarousel: Boolean) {
        if (log.isEnabled()) {
            log.debug("Loaded %s (section %s), load more: %s, in home carousel: %s", remoteId, sectionId, isLoadMore, inHomeCarousel)
        }
    }
}
