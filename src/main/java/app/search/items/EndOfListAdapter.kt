/*
 * Forwards a no-argument callback to reachEndOfList on the wrapped SearchView2.
 */
package app.search.items

/**
 * Bound reference to [SearchView2.reachEndOfList].
 */
internal class EndOfListAdapter(private val outer: SearchView2): Function0<Unit> {
    override fun invoke() {
        outer.reachEndOfList()
    }

}
