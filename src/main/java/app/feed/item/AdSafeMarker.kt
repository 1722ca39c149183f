package app.feed.item

/** Marks feed rows next to which an ad may be placed. */
interface AdSafeMarker {
    /** Whether an ad placed below this row is within the range allowed for brand-safe ads. */
    fun isWithinAdInsertionRange(): Boolean = true
}
