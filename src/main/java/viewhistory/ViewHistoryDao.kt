package viewhistory

import app.viewhistory.ViewHistoryItem

/** Reads and writes the `view_history` table, newest entries first. */
interface ViewHistoryDao {

    fun insert(item: ViewHistoryItem)

    /** The newest [limit] entries viewed after [key] when [prepend], otherwise the [limit] entries viewed just before [key]. */
    suspend fun getItems(key: Long, prepend: Boolean, limit: Int): List<ViewHistoryItem>

    /** Like [getItems], keeping only entries whose title, publisher or domain contains [query]. */
    suspend fun searchItems(key: Long, prepend: Boolean, query: String, limit: Int): List<ViewHistoryItem>
}
