/*
 * Forwards a single string argument to seeMoreNavigate on the wrapped SearchView2.
 */
package app.search.items

/**
 * Bound reference to [SearchView2.seeMoreNavigate].
 */
internal class SeeMoreNavigateAdapter(private val outer: SearchView2): Function1<String, Unit> {
    override fun invoke(p1: String) {
        outer.seeMoreNavigate(p1)
    }
}
