/*
 * Returns the given string unchanged as a CharSequence.
 */
package flipboard.service

internal object IdentityTransform : Function1<String, CharSequence> {
    override fun invoke(it: String) = it
}
