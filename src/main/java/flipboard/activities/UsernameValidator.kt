/*
 * Accepts one or more characters when none of them is '@'. Empty input fails because the whole
 * string must match.
 */
package flipboard.activities

import java.util.regex.Pattern

internal object UsernameValidator: (String) -> Boolean {
    override fun invoke(inputString: String): Boolean {
        return Pattern.compile("[^@]+").matcher(inputString).matches()
    }
}
