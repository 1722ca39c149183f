package validation

/** A rule a text input must pass; [errorMessage] is shown when it does not. */
abstract class TextValidator(val errorMessage: String) {
    abstract fun isValid(text: CharSequence, isEmpty: Boolean): Boolean
}
