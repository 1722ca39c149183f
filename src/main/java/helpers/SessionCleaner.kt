package helpers

import flipboard.io.SectionCache
import flipboard.io.getCache

/** Drops what was cached for the signed-out user: section items, sidebars and metadata, and the user data cache. */
object SessionCleaner {
    @JvmStatic
    fun clear() {
        SectionCache.clearAll()
        getCache().clear()
    }
}
