/*
 * Search list row holding a category and a title, tagged type 4.
 */
package app.search.items

class SearchCategoryHeaderItem(val category: String, val title: String): SearchListItem(4)
