/*
 * Search list row wrapping one SearchResultItem, tagged type code 1.
 */
package app.search.items

import flipboard.model.SearchResultItem

class SearchSingleResultItem(val item: SearchResultItem): SearchListItem(1)
