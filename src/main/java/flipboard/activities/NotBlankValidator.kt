/*
 * Rejects empty and whitespace-only input, and accepts anything else.
 */
package flipboard.activities

internal object NotBlankValidator: (String) -> Boolean {
    override fun invoke(inputString: String): Boolean {
        return !inputString.isBlank()
    }
}
