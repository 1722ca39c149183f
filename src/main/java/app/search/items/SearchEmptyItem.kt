/*
 * Search list row with no data, tagged with type code 8.
 */
package app.search.items

class SearchEmptyItem: SearchListItem(8)
