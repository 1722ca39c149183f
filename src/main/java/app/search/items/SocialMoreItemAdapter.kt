/*
 * Forwards one string argument unchanged to handleOnSocialMoreItemClicked on the wrapped
 * SearchView2.
 */
package app.search.items

/**
 * Bound reference to [SearchView2.handleOnSocialMoreItemClicked].
 */
internal class SocialMoreItemAdapter(private val outer: SearchView2): Function1<String, Unit> {
    override fun invoke(p1: String) {
        outer.handleOnSocialMoreItemClicked(p1)
    }

}
