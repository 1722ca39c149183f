/*
 * Wraps a SearchView2 as a two-argument function that passes each click's position and result item
 * straight to handleOnItemClicked.
 */
package app.search.items

import flipboard.model.SearchResultItem

/**
 * Bound reference to [SearchView2.handleOnItemClicked].
 */
internal class ItemClickAdapter(private val outer: SearchView2): Function2<Int, SearchResultItem, Unit> {
    override fun invoke(position: Int, itemClicked: SearchResultItem) {
        outer.handleOnItemClicked(position, itemClicked)
    }

}
