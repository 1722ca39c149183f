package app.android.util

/**
 * List that will reuse objects it contains to be pulled out again later
 *
 * @param maxSize The maximum number of items to pool
 */
class ObjectPool(private val maxSize: Int) {
    /** The pooled items, oldest first */
    val items = ArrayList<Any>(maxSize + 1)

    /** Adds a [reusable] object to the pool, dropping the oldest one when more than [maxSize] are held */
    @Synchronized
    fun release(reusable: Any) {
        // Adding first and trimming after means the list briefly holds maxSize + 1 items. The
        // initial capacity is sized for that.
        items.add(reusable)
        if (items.size > maxSize) {
            // The oldest item is dropped, and the remaining items shift down one index.
            items.removeAt(0)
        }
    }
}
