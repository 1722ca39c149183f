/*
 * Base for search list rows; type is a fixed code that each subclass passes.
 */
package app.search.items

sealed class SearchListItem(val type: Int)
