package flipboard.gui

import android.content.Context
import com.jakewharton.rxbinding4.widget.textChanges
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import observers.SimpleObserver
import app.res3.StringRes

/**
 * Uses its [EditText] and interprets a specific format and length of strings as names that could be usernames --
 * any such name that is detected (if user has stopped typing for 0.5 seconds) gets checked with the server for availability.
 *
 * Use [hasValidInput] to query the validity of the current input, and [onStateChanged] to listen for any changes to the
 * view state and the input.
 */
class UsernameTextInput(context: Context, attrs: AttributeSet) : TextInputLayout(context, attrs) {
    /**
     * Determines whether the [EditText] allows the empty string.
     * Defaults to disallowing empty input.
     */
    var allowEmptyInput: Boolean = false
        set(value) {
            field = value
            validateInput()
            onStateChanged()
        }

    /**
     * Called when the state of the view has changed.
     * The state includes user input and any error/help text.
     * Can be used alongside [hasValidInput] to toggle button states, etc.
     *
     * @see [hasValidInput]
     */
    var onStateChanged: () -> Unit = {}

    // Cache the last response from the server
    private var lastCheckResponse: CheckUsernameResponse? = null

    /**
     * True if the current user input is a valid username or if the input is the empty string and [allowEmptyInput] is true.
     * False otherwise.
     **/
    var hasValidInput: Boolean = true
        private set

    /**
     * Revalidates the input and notifies [onStateChanged] on every change of the text.
     */
    private fun onInputTextChanged(input: CharSequence) {
        validateInput()
        onStateChanged()
    }

    /**
     * Check if the string matches basic username pattern (Alphanumeric and "_" characters from 3 to 15 length only).
     * No reserved word checks here.
     */
    private fun isUsernameFormatValid(username: CharSequence): Boolean {
        return matchesUsernamePattern(username)
    }

    /**
     * Sends a "username availability" request to the server.
     */
    private fun checkUsernameAvailability(editText: EditText, username: CharSequence) =
        FlipboardManager.instance.flapClient.api
            .checkUsername(username.toString())
            .subscribeOnIo()
            .filter { isResponseForInput(editText, it) }
            .observeOnMainThread()
            .doOnNext { onAvailabilityResponse(it) }

    private fun isResponseForInput(editText: EditText, response: CheckUsernameResponse) =
        editText.getText().toString() == response.username

    private fun onAvailabilityResponse(response: CheckUsernameResponse) {
        if (response.success) {
            lastCheckResponse = response
        }
        validateInput()
        onStateChanged()
    }

    /**
     * Checks if [lastCheckResponse] is the correct result of the check for current user input, and also checks all the
     * offline errors. Resets the error/help message for the user.
     *
     * Returns true for the user's current username, an available valid username, or an empty input when
     * [allowEmptyInput] is true.
     */
    private fun validateInput(): Boolean {
        val username = editText?.text?.toString() ?: ""
        val response = lastCheckResponse
        hasValidInput = when {
            // the user's current username is accepted as is
            (username == FlipboardManager.instance.user.getAccountUsername("flipboard")) -> {
                showValidationMessage(true, StringRes.usernameCurrent)
                true
            }
            username.isEmpty() -> if (!allowEmptyInput) {
                showValidationMessage(false, StringRes.usernameEmpty)
                false
            } else {
                showValidationMessage(true, StringRes.usernameOptional)
                true
            }
            (username.length < 3) -> {
                showValidationMessage(false, StringRes.usernameTooShort)
                false
            }
            (username.length > 15) -> {
                showValidationMessage(false, StringRes.usernameTooLong)
                false
            }
            matchesUsernamePattern(username).not() -> {
                showValidationMessage(false, StringRes.usernameInvalidCharacters)
                false
            }
            username != response?.username -> {
                showValidationMessage(false, StringRes.usernameChecking, true)
                false
            }
            response!!.available.not() -> {
                showValidationMessage(false, StringRes.usernameTaken)
                false
            }
            else -> {
                showValidationMessage(true, StringRes.usernameAvailable)
                true
            }
        }
        return hasValidInput
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        editText?.let {
            it.setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII)
            it.textChanges()
                    .doOnNext(::onInputTextChanged)
                    .filter(::isUsernameFormatValid)
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .flatMap { input ->
                        checkUsernameAvailability(it, input).onErrorComplete()
                    }
                    .subscribe(SimpleObserver())
        }
    }

    private fun showValidationMessage(isPositive: Boolean, message: Int, showAsHelperMessage: Boolean = false) {
        if (isPositive || showAsHelperMessage) {
            helperText = context.getString(message)
            error = null
        } else {
            helperText = null
            error = context.getString(message)
        }
    }

    companion object {
        private fun matchesUsernamePattern(username: CharSequence) = !username.isBlank() &&
                //basic alphanumeric check
                usernamePattern.matcher(username).matches()

        private val usernamePattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        private val partialUsernamePattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")
    }
}
