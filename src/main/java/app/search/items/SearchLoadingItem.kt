/*
 * Data-free search list row whose only content is type code 10.
 */
package app.search.items

class SearchLoadingItem: SearchListItem(10)
