/*
 * Presents a form that changes the current user's account email, validating input as the user
 * types. Per-field text watchers set inline errors on the new-email and password layouts, and a
 * shared watcher enables submit only when both fields are non-blank and neither layout shows an
 * error. Submitting, from the button or the keyboard's done or enter action, sends the new email
 * and password through the client's updateAccount call. On success the user's services are
 * refreshed and, with Smart Lock available, the stored credential is swapped for the new email
 * before the activity finishes; otherwise the button leaves its loading state.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import app.android.util.getColorCompat
import app.android.util.hideKeyboard
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import app.signin.SmartLockAvailability
import app.signin.SmartLockHelper
import events.EditionChangedEvent
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import resources.R
import app.android.util.CommonUtils as StringUtils

internal class ChangeEmailForm(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    override fun getTitle(): String = activity.getString(R.string.change_email)
    override fun getPageId(): String = "change_email"
    /**
     * Inflated once with no parent and returned as is by createView; it must stay declared above
     * the view fields, because Kotlin runs property initializers in order and they call
     * findViewById on it.
     */
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.change_email, null)

    override fun createView(): View {
        return contentView
    }

    private val currentEmailView: TextView = contentView.findViewById(R.id.change_email_current)
    private val newEmailLayout: TextInputLayout = contentView.findViewById(R.id.change_email_new_input_layout)
    private val newEmailEditText: TextView = contentView.findViewById(R.id.change_email_new)

    private val passwordLayout: TextInputLayout = contentView.findViewById(R.id.change_email_password_input_layout)
    private val passwordEditText: TextView = contentView.findViewById(R.id.change_email_password)

    private val submitButton: IconButton = contentView.findViewById(R.id.change_email_button)
    /**
     * Colors that setSubmitEnabled switches between for the enabled and disabled button states.
     */
    private val disabledSubmitTint = activity.getColorCompat(R.color.form_submit_button_disabled_background_tint_color)
    private val enabledSubmitTint = activity.getColorCompat(R.color.edit_bar_cancel)
    private val enabledSubmitTextColor = activity.getColorCompat(R.color.gray_12)
    private val disabledSubmitTextColor = activity.getColorCompat(R.color.gray_50)

    /**
     * Null when Smart Lock is unavailable, in which case every credential step below is skipped.
     */
    private val smartLockHelper: SmartLockHelper? = if (SmartLockAvailability.instance.isAvailable(activity)) SmartLockHelper(activity) else null

    /**
     * Set once in init from the "flipboard" account and null without one; it both rejects an
     * unchanged email and names the credential deleted after a successful change.
     */
    private val currentEmail: String?

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        // Passes every activity result to the Smart Lock helper when one exists; with no helper
        // nothing happens.
        smartLockHelper?.onActivityResult(requestCode, resultCode, data)
    }

    init {
        val user = FlipboardManager.instance.currentUser
        val flap = user.getAccount("flipboard")
        currentEmail = flap?.email
        currentEmailView.text = currentEmail
        val requiredMessage = activity.getString(R.string.create_account_reason_required)
        val invalidEmailMessage = activity.getString(R.string.create_account_reason_invalid_email)
        newEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val newEmail = editable.toString()
                newEmailLayout.error = when {
                    StringUtils.isBlank(newEmail) -> requiredMessage
                    !Patterns.EMAIL_ADDRESS.matcher(newEmail).matches() -> invalidEmailMessage
                    newEmail == currentEmail -> invalidEmailMessage
                    else -> null
                }
            }
        })
        passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                passwordLayout.error = if (StringUtils.isBlank(editable.toString())) requiredMessage else null
            }
        })
        // Registered after the per-field watchers, which TextView calls in the order they were
        // added, so the errors it reads are already updated for this edit.
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val isInputFilledOut = !StringUtils.isBlank(newEmailEditText.text) && !StringUtils.isBlank(passwordEditText.text)
                val inputValid = isInputFilledOut && newEmailLayout.error == null
                        && passwordLayout.error == null
                setSubmitEnabled(inputValid)
            }
        }
        newEmailEditText.addTextChangedListener(textWatcher)
        passwordEditText.addTextChangedListener(textWatcher)
        newEmailEditText.setOnEditorActionListener { v, actionId, event -> handleEditorAction(v, actionId, event) }
        passwordEditText.setOnEditorActionListener { v, actionId, event -> handleEditorAction(v, actionId, event) }
        submitButton.setOnClickListener { v -> handleSubmitClick(v) }
        // Starts disabled because the watchers only fire once text changes.
        setSubmitEnabled(false)
    }

    /**
     * Repeats the watcher's validity test and submits only on IME done or an enter key event. It
     * returns true to consume the action, and false, for example for a next action, so the default
     * handling still runs.
     */
    private fun handleEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val isInputFilledOut = !StringUtils.isBlank(newEmailEditText.text) && !StringUtils.isBlank(passwordEditText.text)
        val inputValid = isInputFilledOut && newEmailLayout.error == null && passwordLayout.error == null
        val isDoneAction = actionId == EditorInfo.IME_ACTION_DONE
        val isEnterKey = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
        if (inputValid && (isDoneAction || isEnterKey)) {
            submit()
            return true
        }
        return false
    }

    private fun handleSubmitClick(v: View) {
        submit()
    }

    private fun submit() {
        // Nothing is sent while the button reports itself not clickable; both the click and the
        // keyboard paths pass through this check.
        if (!submitButton.isClickable) return
        activity.hideKeyboard(contentView)
        submitButton.showLoading(activity.getString(R.string.form_submit_button_state_loading_text))
        val newEmail = newEmailEditText.text.toString()
        val password = passwordEditText.text.toString()
        val changeEmailSingle = FlipboardManager.instance.flapClient.getClient()
                .updateAccount(newEmail, password)
        // A response, successful or not, goes to onEmailChanged, while a thrown error only clears
        // the loading state without any message.
        changeEmailSingle.subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { onEmailChanged(password, it) }
                .doOnError { onEmailChangeError(it) }
                .subscribe(EditionChangedEvent())
    }

    private fun onEmailChanged(password: String, changeEmailResponse: UserInfo) {
        if (changeEmailResponse.success) {
            val user = FlipboardManager.instance.currentUser
            // Services are applied before the account is read, so the email read next comes from
            // the server's reply.
            user.applyServices(changeEmailResponse.myServices)
            val flap = user.getAccount("flipboard")
            val newAuthenticationCredential = flap?.email
            // The Smart Lock swap needs a helper and both a non-blank old and new email; the old
            // credential is deleted first, and the new one is saved only if that delete succeeded.
            if (smartLockHelper != null && currentEmail != null && !StringUtils.isBlank(currentEmail)
                    && newAuthenticationCredential != null && !StringUtils.isBlank(newAuthenticationCredential)) {
                smartLockHelper?.deleteCredential(currentEmail) { success ->
                    if (success) {
                        // 3000 is the request code for the Smart Lock save
                        smartLockHelper.saveCredential(activity, newAuthenticationCredential, password, 3000) {
                            // we always call finish()
                            activity.finish()
                        }
                    } else {
                        // The delete failed, so the activity finishes without saving the new
                        // credential.
                        activity.finish()
                    }
                }
            } else {
                activity.finish()
            }
        } else {
            var toastMessage = changeEmailResponse.errormessage
            // Offline status wins over the server text: when not connected, the connection message
            // replaces any server message. Otherwise a null or blank message falls back to the
            // generic error, and only a non-blank server message is shown as is.
            when {
                !FlipboardManager.instance.syncManager.isConnected() -> toastMessage = activity.getString(R.string.error_dashboard_retrieval)
                toastMessage == null || StringUtils.isBlank(toastMessage) -> toastMessage = activity.getString(R.string.generic_error)
            }
            activity.toaster.showError(toastMessage)
            // The form stays open with the loading state cleared so the user can try again.
            submitButton.hideLoading()
        }
    }

    /**
     * The throwable is ignored; only the loading state is undone.
     */
    private fun onEmailChangeError(throwable: Throwable) {
        submitButton.hideLoading()
    }

    private fun setSubmitEnabled(enabled: Boolean) {
        // Enabled state and colors change together, so the look always matches whether the button
        // is enabled.
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledSubmitTextColor)
            submitButton.setBackgroundTintColor(enabledSubmitTint)
        } else {
            submitButton.setTextColor(disabledSubmitTextColor)
            submitButton.setBackgroundTintColor(disabledSubmitTint)
        }
    }
}
