/*
 * Search list row holding a title and a separator flag, type 5.
 */
package app.search.items

class SearchSectionHeaderItem(val title: String, val showSeparator: Boolean): SearchListItem(5)
