/*
 * Search list row pairing a Section with its PostItem, type 9.
 */
package app.search.items

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.Section

class SearchSectionItem(val section: Section, val postItem: PostItem<FeedItem> ): SearchListItem(9)
