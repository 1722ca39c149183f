/*
 * Returns true only when the whole input matches Android's EMAIL_ADDRESS pattern.
 */
package flipboard.activities

import android.util.Patterns

internal object EmailAddressValidator: (String) -> Boolean {
    override fun invoke(inputString: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(inputString).matches()
    }
}
