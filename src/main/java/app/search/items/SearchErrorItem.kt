/*
 * Data-free search list row whose only content is type code 6.
 */
package app.search.items

class SearchErrorItem: SearchListItem(6)
