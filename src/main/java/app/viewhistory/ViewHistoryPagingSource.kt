/*
 * Pages view-history items out of the DAO using signed keys: a negative key loads items before its
 * absolute value and a positive key loads items after it. When a search string is set, loads go to
 * the DAO's search query instead.
 */
package app.viewhistory

import androidx.paging.PagingSource
import androidx.paging.PagingState
import viewhistory.ViewHistoryDao as FranchiseMeta

class ViewHistoryPagingSource(private val viewHistoryDao: FranchiseMeta, private var searchString: String?) :
    PagingSource<Long, ViewHistoryItem>() {

    override fun getRefreshKey(state: PagingState<Long, ViewHistoryItem>): Long = -1

    override suspend fun load(params: LoadParams<Long>): LoadResult<Long, ViewHistoryItem> {

        return try {
            var key = if (params.key == null) -1L else params.key!!
            // A negative key requests the items before the given one
            val prepend = key < 0
            // For example, -42 becomes 42 with prepend true.
            key *= if (prepend) -1 else 1
            val response = searchString
                ?.let { viewHistoryDao.searchItems(key, prepend, it, params.loadSize) }
                ?: viewHistoryDao.getItems(key, prepend, params.loadSize)

            LoadResult.Page(
                data = response,
                prevKey = (response.firstOrNull()?.key)?.times(-1),
                nextKey = response.lastOrNull()?.key
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }
}
