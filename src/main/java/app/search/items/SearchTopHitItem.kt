/*
 * Search list row wrapping one SearchResultItem, tagged type code 2.
 */
package app.search.items

import flipboard.model.SearchResultItem

class SearchTopHitItem(val item: SearchResultItem): SearchListItem(2)
