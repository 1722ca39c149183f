package flipboard.gui

/**
 * Validates an input string.
 * @property errorMessage error message for a failed validation
 * @property validatorCheck validation lambda
 */
class InputValidator(
    val errorMessage: String,
    private val validatorCheck: (String) -> Boolean
) {
    /**
     * The lambda alone decides; the input is passed through unchanged.
     */
    fun isValid(input: String): Boolean = validatorCheck(input)
}
