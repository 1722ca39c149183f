/*
 * Edits the signed-in user's name, username, bio, avatar and privacy setting, prefilled from the
 * account named "flipboard". Text watchers and the username input's state callback rerun
 * validation, which enables the action bar save button and sets its colour. Saving sends the
 * trimmed values through updateProfile while a progress dialog is shown. On success the local
 * account is updated and the screen closes; on failure a toast explains why. The avatar chooser is
 * created only once the account is found, so saveAccount depends on onCreate having reached that
 * point.
 */
package flipboard.activities

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import dialogs.ProgressDialogCompat
import app.android.util.getColorCompat
import app.android.util.getThemeDataValue
import app.android.util.observeOnMainThread
import flipboard.gui.AvatarChooser
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindView
import flipboard.gui.bindInteger as lazyIntRes
import flipboard.service.Account
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.ServiceDialogs
import flipboard.util.ActivityIntents
import app.res3.ColorRes
import app.res3.ColorRes2
import app.res3.IdRes
import res.IntegerIds
import res.LayoutIds
import app.res3.StringIds
import app.ads2.bindToActivity

class UpdateAccountActivity : FlipboardActivity() {

    private val nameEditText: EditText by bindView(IdRes.nameEditText)
    private val usernameEditText: EditText by bindView(IdRes.usernameEditText)
    private val bioEditText: EditText by bindView(IdRes.bioEditText)
    private val nameTextInput: TextInputLayout by bindView(IdRes.nameTextInput)
    private val usernameTextInput: UsernameTextInput by bindView(IdRes.usernameTextInput)
    private val bioTextInput: TextInputLayout by bindView(IdRes.bioTextInput)
    private val privateToggleContainer: View by bindView(IdRes.privateToggleContainer)
    private val privateToggleSwitch: CompoundButton by bindView(IdRes.privateToggleSwitch)
    private val actionBarButton: TextView by bindView(IdRes.actionbarButton)
    private lateinit var avatarChooserComponent: AvatarChooser
    /**
     * Both limits are read from integer resources on first use. They are compared against the raw
     * field length, before any trimming.
     */
    private val nameMaxLength by lazyIntRes(IntegerIds.max_name_length)
    private val bioMaxLength by lazyIntRes(IntegerIds.max_description_length)

    /**
     * An empty bio is allowed and only overlong text fails. The error is cleared otherwise, so a
     * corrected field stops showing it.
     */
    private fun isBioValid(): Boolean {
        var valid = true
        if (bioEditText.length() > bioMaxLength) {
            bioTextInput.error = getString(StringIds.text_too_long)
            valid = false
        } else {
            bioTextInput.error = null
        }
        return valid
    }

    /**
     * Blank is checked before length, so an empty name reports the blank message. A name of
     * exactly nameMaxLength characters is still valid.
     */
    private fun isNameValid(): Boolean {
        var valid = false
        when {
            nameEditText.length() == 0 -> nameTextInput.error = getString(StringIds.name_field_cannot_be_blank)
            nameEditText.length() > nameMaxLength -> nameTextInput.error = getString(StringIds.text_too_long)
            else -> {
                valid = true
                nameTextInput.error = null
            }
        }
        return valid
    }

    private fun saveAccount() {
        // Returns without saving while the manager reports the screen as being touched.
        if (FlipboardManager.instance.isTouchingScreen) {
            return
        }

        val name = nameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val username = usernameEditText.text.toString().trim()
        val contributorImageUrl = avatarChooserComponent.avatarUrl

        val progress = ProgressDialogCompat(this, StringIds.updating_account_info)
        progress.setOnCancelListener { dismissDialog(it) }
        showDialog(progress)
        // The callbacks run on the main thread because both of them touch views and the dialog.
        // The local account is changed only after the server call completes.
        val observable = FlipboardManager.instance.updateProfile(name, contributorImageUrl, bio, username).observeOnMainThread()
                .doOnComplete {
                    applyAccountUpdates(progress, username, name, bio, contributorImageUrl)
                }.doOnError {
                    onSaveFailed(progress, it)
                }
        observable.bindToActivity(this).subscribe()
    }

    private fun applyAccountUpdates(progress: ProgressDialogCompat, username: String, name: String, bio: String, contributorImageUrl: String?) {
        // Copies the saved values onto the cached account object. If that account is missing, only
        // the dialog and the screen are closed.
        val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
        account?.apply {
            screenName = username
            this.name = name
            this.userService.description = bio
            profileImageUrl = contributorImageUrl
        }
        dismissDialog(progress)
        finish()
        onBackNotHandled()
    }

    private fun onSaveFailed(progress: ProgressDialogCompat, throwable: Throwable?) {
        dismissDialog(progress)
        val isOnline = FlipboardManager.instance.syncManager.isOnline()
        // An offline user gets a network message; otherwise a generic update error is shown.
        val errorMsg = if (!isOnline) getString(StringIds.error_message_network_before_operation) else getString(StringIds.account_update_error)
        toaster.showError(errorMsg)
    }

    fun updateSaveButtonState() {
        // The && operator short-circuits left to right. With a blank name, isBioValid never runs,
        // so the bio error is not refreshed until the name is valid again.
        val areInputsValid = isNameValid() && isBioValid() && usernameTextInput.hasValidInput
        actionBarButton.isEnabled = areInputsValid
        val color = if (areInputsValid) getThemeDataValue(ColorRes.cyan) else getColorCompat(ColorRes2.gray)
        actionBarButton.setTextColor(color)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the activity is already finishing, no views or listeners are set up.
        if (isFinishing) {
            return
        }

        setContentView(LayoutIds.activity_update_account)
        // Each change opens the privacy dialog with three callbacks. The first disables the toggle
        // and its row, the second enables them again, and the third flips the switch.
        privateToggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            ServiceDialogs.showPrivacyChangeDialog(this@UpdateAccountActivity, isChecked,
                    { privateToggleContainer.isEnabled = false ; privateToggleSwitch.isEnabled = false },
                    { privateToggleContainer.isEnabled = true ; privateToggleSwitch.isEnabled = true },
                    {
                        privateToggleSwitch.toggle()
                    }
            )
        }
        actionBarButton.setOnClickListener {
            saveAccount()
        }
        // Tapping anywhere on the row toggles the switch, which in turn fires the dialog listener
        // above.
        privateToggleContainer.setOnClickListener {
            privateToggleSwitch.toggle()
        }

        val user = FlipboardManager.instance.currentUser
        val account: Account? = user.getAccount("flipboard")
        // Without this account there is nothing to prefill or save, so the screen closes before
        // the fields and the avatar chooser are set up.
        if (account == null) {
            finish()
            return
        }

        val uploadAvatar = findViewById<TextView>(IdRes.uploadAvatarTextView)
        uploadAvatar.paint?.isUnderlineText = true

        val avatarImageView = findViewById<ImageView>(IdRes.avatarImageView)
        avatarChooserComponent = AvatarChooser(this, avatarImageView, uploadAvatar)

        // Each field is filled before its watcher is attached, so prefilling alone does not run
        // updateSaveButtonState.
        nameEditText.setText(account.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })
        usernameEditText.setText(account.screenName)
        usernameTextInput.onStateChanged = { updateSaveButtonState() }
        bioEditText.setText(account.userService.description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })
        privateToggleSwitch.isChecked = FlipboardManager.instance.currentUser.privateProfile

        findViewById<View>(IdRes.helpDetailTextView).setOnClickListener {
            // Opens the account help address from the current app settings, after the manager
            // rewrites it, tagged with "profile".
            ActivityIntents.openUrl(this, null, FlipboardManager.instance.rewriteUrl(AppSettings.current().accountHelpURLString), "profile")
        }
    }

    override fun getPageId(): String {
        return "account_update"
    }
}
