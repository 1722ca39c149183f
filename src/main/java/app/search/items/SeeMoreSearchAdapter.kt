/*
 * Wraps a SearchView2 as a three-argument function that passes tab, search term and result type to
 * seeMoreSearch.
 */
package app.search.items

/**
 * Bound reference to [SearchView2.seeMoreSearch].
 */
internal class SeeMoreSearchAdapter(private val outer: SearchView2): Function3<String, String, Int, Unit> {
    override fun invoke(setTab: String, searchTerm: String, resultType: Int) {
        outer.seeMoreSearch(setTab, searchTerm, resultType)
    }
}
