/*
 * Presents a form that changes the current user's password, checking the existing and new
 * passwords as the user types. Per-field watchers set inline errors, for a blank field or a new
 * password shorter than the configured minimum, and a shared watcher enables submit only when both
 * fields are non-blank and error-free. Submitting sends both passwords through the client's
 * changePassword call. On success the bottom sheet is dismissed and, with Smart Lock available,
 * the credential is saved again with the new password before the activity finishes. An
 * unsuccessful reply shows an error toast, and any failure clears the button's loading state.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import app.android.util.BottomSheetUtil
import app.android.util.getColorCompat
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import app.signin.SmartLockAvailability
import app.signin.SmartLockHelper
import events.EditionChangedEvent
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import resources.R
import app.android.util.CommonUtils as StringUtils

internal class UpdatePasswordForm(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    override fun getTitle(): String = activity.getString(R.string.update_password)
    override fun getPageId(): String = "update_password"
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.update_password, null)

    override fun createView(): View {
        return contentView
    }

    private val existingPasswordLayout: TextInputLayout = contentView.findViewById(R.id.update_password_existing_input_layout)
    private val existingPasswordEditText: EditText = contentView.findViewById(R.id.update_password_existing)
    private val newPasswordLayout: TextInputLayout = contentView.findViewById(R.id.update_password_new_input_layout)
    private val newPasswordEditText: EditText = contentView.findViewById(R.id.update_password_new)
    private val submitButton: IconButton = contentView.findViewById(R.id.update_password_button)
    private val disabledSubmitTint = activity.getColorCompat(R.color.form_submit_button_disabled_background_tint_color)
    private val enabledSubmitTint = activity.getColorCompat(R.color.edit_bar_cancel)
    private val enabledSubmitTextColor = activity.getColorCompat(R.color.gray_12)
    private val disabledSubmitTextColor = activity.getColorCompat(R.color.gray_50)
    /**
     * Null when Smart Lock is unavailable, which sends success straight to finish.
     */
    private val smartLockHelper: SmartLockHelper? = if (SmartLockAvailability.instance.isAvailable(activity)) SmartLockHelper(activity) else null

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        smartLockHelper?.onActivityResult(requestCode, resultCode, data)
    }

    init {
        val requiredMessage = activity.getString(R.string.create_account_reason_required)
        // The minimum is formatted into the message once here, while the length check below reads
        // the setting again on every edit.
        val tooShortMessage = activity.getString(R.string.simple_password_too_short_error, AppSettings.getSetting().PasswordMinLength)
        existingPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                existingPasswordLayout.error = if (StringUtils.isBlank(editable.toString())) requiredMessage else null
            }
        })
        newPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val newPassword = editable.toString()
                newPasswordLayout.error = when {
                    StringUtils.isBlank(newPassword) -> requiredMessage
                    // Length counts every character, whitespace included. With a minimum of 6,
                    // "abc" gets the too-short error, and "  a   " (six characters, not blank)
                    // passes.
                    newPassword.length < AppSettings.getSetting().PasswordMinLength -> tooShortMessage
                    else -> null
                }
            }
        })
        // Added after the per-field watchers so it reads errors already set for the same edit.
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val isInputValid = !StringUtils.isBlank(existingPasswordEditText.text)
                        && !StringUtils.isBlank(newPasswordEditText.text)
                setSubmitEnabled(isInputValid
                        && existingPasswordLayout.error == null
                        && newPasswordLayout.error == null)
            }
        }
        existingPasswordEditText.addTextChangedListener(textWatcher)
        newPasswordEditText.addTextChangedListener(textWatcher)

        existingPasswordEditText.setOnEditorActionListener { v, actionId, event -> handleEditorAction(v, actionId, event) }
        newPasswordEditText.setOnEditorActionListener { v, actionId, event -> handleEditorAction(v, actionId, event) }
        submitButton.setOnClickListener { v -> handleSubmitClick(v) }
        // Starts disabled until the watchers see typed text.
        setSubmitEnabled(false)
    }

    /**
     * Submits on IME done or an enter key event when neither layout shows an error, returning true
     * to consume the action and false to leave it to default handling.
     */
    private fun handleEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val inputValid = (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
                && existingPasswordLayout.error == null && newPasswordLayout.error == null
        if (inputValid) {
            submit()
            return true
        }
        return false
    }

    private fun handleSubmitClick(v: View) {
        submit()
    }

    private fun submit() {
        // Submission only proceeds while the button reports itself clickable.
        if (submitButton.isClickable) {
            submitButton.showLoading(activity.getString(R.string.form_submit_button_state_loading_text))
            // The new password is captured here so the same string later reaches the Smart Lock
            // save.
            val newPassword = newPasswordEditText.text.toString()
            val changePasswordSingle = FlipboardManager.instance.flapClient.getClient()
                    .changePassword(existingPasswordEditText.text.toString(), newPassword)
            // A response goes to onPasswordChanged, while a thrown error only clears the loading
            // state.
            changePasswordSingle.subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext { onPasswordChanged(newPassword, it) }
                    .doOnError { onPasswordChangeError(it) }
                    .subscribe(EditionChangedEvent())
        }
    }

    private fun onPasswordChanged(newPassword: String, changePasswordResponse: FlipboardBaseResponse) {
        if (changePasswordResponse.success) {
            // The bottom sheet is dismissed before any Smart Lock work begins.
            BottomSheetUtil.dismiss(activity)
            val flipboardUser = FlipboardManager.instance.currentUser.getAccount("flipboard")
            val username = flipboardUser?.screenName
            // The Smart Lock path needs the account, its screen name and a helper; if any one is
            // missing, the activity finishes at once.
            if (flipboardUser != null && username != null && smartLockHelper != null) {
                // Deletes the credential stored under the screen name. If that delete succeeds,
                // the new password is saved under the screen name; if not, it is saved under the
                // account email. The activity finishes in the save callback either way.
                smartLockHelper.deleteCredential(username) { success ->
                    val savedLogin = if (success) username else flipboardUser.email
                    // 129 is the request code for the Smart Lock save
                    smartLockHelper.saveCredential(activity, savedLogin, newPassword, 129) {
                        activity.finish()
                    }
                }
            } else {
                activity.finish()
            }
        } else {
            var toastMessage = changePasswordResponse.errormessage
            // When offline, the connection message replaces the server text; otherwise a null or
            // blank message becomes the generic error.
            when {
                !FlipboardManager.instance.syncManager.isConnected() -> toastMessage = activity.getString(R.string.error_dashboard_retrieval)
                toastMessage == null || StringUtils.isBlank(toastMessage) -> toastMessage = activity.getString(R.string.generic_error)
            }
            activity.toaster.showError(toastMessage)
            // The loading state is cleared so the form can be submitted again.
            submitButton.hideLoading()
        }
    }

    /**
     * The throwable is ignored; only the loading state is undone.
     */
    private fun onPasswordChangeError(throwable: Throwable) {
        submitButton.hideLoading()
    }

    private fun setSubmitEnabled(enabled: Boolean) {
        // The colors follow the enabled flag so the button's look matches its state.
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
