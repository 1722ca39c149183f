/*
 * Validates the typed username and shows a helper message, grey for acceptable states and red for
 * problems, and records the result in valid. validateUsername runs its checks in a fixed order and
 * stops at the first one that applies: own current username, empty input, length from 3 to 15,
 * allowed characters, and then the availability answer held in lastResponse. Changing
 * allowEmptyInput revalidates and then calls onStateChanged, so listeners see the new state.
 */
package flipboard.gui

import androidx.core.content.ContextCompat
import app.res3.ColorRes
import app.res3.StringRes
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.regex.Pattern

/**
 * EditText that handles Flipboard username rules and validity.
 */
class UsernameEditText protected constructor() : FLEditText(null, null) {

    var onStateChanged: () -> Unit = {}

    /**
     * Colors are resolved lazily, on first use, from the view's context.
     */
    private val grayColor = lazy { ContextCompat.getColor(context, ColorRes.gray68) }
    private val redColor = lazy { ContextCompat.getColor(context, ColorRes.red60) }
    private var lastResponse: CheckUsernameResponse? = null

    var allowEmptyInput: Boolean = false
        set(allowEmptyInput) {
            field = allowEmptyInput
            validateUsername()
            onStateChanged.invoke()
        }
    private var valid = false

    private fun showHelperText(isValid: Boolean, helperText: Int, color: Int) {
        setHelperText(context.getString(helperText))
        setHelperTextColor(color)
    }

    private fun showHelperText(isValid: Boolean, helperText: Int) {
        showHelperText(isValid, helperText, if (isValid) colorGray else colorRed)
    }

    private val colorGray: Int
        get() = grayColor.value

    private val colorRed: Int
        get() = redColor.value

    override fun validateUsername(): Boolean {
        val username = text.toString()
        val response = lastResponse

        // The user's own current username is accepted before any length or character check.
        if (username == FlipboardManager.instance.currentUser.getAccountUsername("flipboard")) {
            valid = true
            showHelperText(true, StringRes.usernameOwnAccount)
        } else if (username.isEmpty()) {
            if (!allowEmptyInput) {
                valid = false
                showHelperText(false, StringRes.usernameEmpty)
            } else {
                valid = true
                showHelperText(true, StringRes.usernameOptional)
            }
        } else if (username.length < 3) {
            valid = false
            showHelperText(false, StringRes.usernameTooShort)
        } else if (username.length > 15) {
            valid = false
            showHelperText(false, StringRes.usernameTooLong)
        } else if (!matchesUsername(username)) {
            valid = false
            showHelperText(false, StringRes.usernameInvalidChars)
        } else if (username != response?.username) {
            valid = false
            showHelperText(false, StringRes.usernameChecking, colorGray)
        } else if (!response.available) {
            valid = false
            showHelperText(false, StringRes.usernameUnavailable)
        } else {
            valid = true
            showHelperText(true, StringRes.usernameAvailable)
        }

        return valid
    }

    companion object {

        /**
         * Both patterns allow letters, digits and underscore. The strict one needs 3 to 15
         * characters and the loose one 1 to 15.
         */
        private val strictPattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        private val loosePattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        val looseUsernamePattern: Pattern
            get() = loosePattern

        /** Returns true if [username] is not blank and matches the full username pattern.  */
        private fun matchesUsername(username: CharSequence): Boolean {
            return username.isNotBlank() && strictPattern.matcher(username).matches()
        }
    }
}
