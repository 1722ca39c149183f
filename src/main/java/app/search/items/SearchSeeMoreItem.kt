/*
 * Search list row for a see-more entry; service defaults to null, type 3.
 */
package app.search.items

class SearchSeeMoreItem(
        val category: String,
        val title: String,
        val moreResult: String,
        val isSocialResult: Boolean,
        val service: String? = null): SearchListItem(3)
