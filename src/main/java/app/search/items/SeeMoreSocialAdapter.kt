/*
 * Wraps a SearchView2 as a two-argument function that passes search term and result type to
 * seeMoreSocial.
 */
package app.search.items

/**
 * Bound reference to [SearchView2.seeMoreSocial].
 */
internal class SeeMoreSocialAdapter(private val outer: SearchView2): Function2<String, Int, Unit> {
    override fun invoke(searchTerm: String, resultType: Int) {
        outer.seeMoreSocial(searchTerm, resultType)
    }

}
