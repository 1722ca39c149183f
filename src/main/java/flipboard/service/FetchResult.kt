/*
 * Holds the items returned by a feed fetch, plus flags that callers can change.
 */
package flipboard.service

import flipboard.model.FeedItem

class FetchResult internal constructor(val resultItems: List<FeedItem>, var shouldFindNewTocItem: Boolean, var notifiedFetchEnd: Boolean = false)
