/*
 * Runs the account sign-in and sign-up screen as a ViewFlipper with four pages: provider buttons,
 * email and password entry, a login-link confirmation, and profile details. The view model's step
 * and inputState track which page and which entry mode are shown. Sign-in can start from an SSO
 * button, a saved-credential lookup, a login link carried in the intent, or a typed email or
 * username. A typed entry is checked with the server, which decides between password login and
 * password sign-up. Existing users finish with a result, new users go on to the details page, and
 * the profile update there ends the flow; usage events mark entering and leaving pages, and the
 * companion builds launch intents and maps the returned result to a LoginResult.
 */
package flipboard.activities

import account.AccountFlow
import account.ExistingAccountLoginEvent
import flipboard.service.LoginResult
import userstate.UserStateHolder
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.edit
import app.R
import com.flipboard.branch.BranchRepository
import com.google.android.material.textfield.TextInputLayout
import app.ads2.FirstLaunch
import app.ads2.SignInFlowHelper as LoginUsage
import app.ads2.SignInHelper
import app.ads2.bindToActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder as FLDialogBuilder
import app.android.util.MessageFormatter
import app.android.util.hideKeyboard
import app.android.util.observeOnMainThread as observeOnMain
import app.android.util.subscribeOnIo
import flipboard.gui.AvatarChooser
import flipboard.gui.CustomToast
import flipboard.gui.FLTextInputEditText
import flipboard.gui.IconButton
import flipboard.gui.InputValidator
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindView as bind
import flipboard.gui.bindColor
import flipboard.gui.bindInteger
import flipboard.gui.lazyString as bindString
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.ErrorAlerts
import flipboard.service.FlipboardManager
import flipboard.service.AppSettings.current as appSettings
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents
import observers.SimpleObserver
import app.signin.SsoLoginHelper as SignInFlowHelper
import app.signin.SmartLockAvailability
import app.signin.SmartLockHelper
import signin.SsoLoginCallback

/**
 * Acts as the SignInListener for SSO, saved-credential and login-link sign-ins and as the
 * SsoLoginCallback for service tokens; typed email/password sign-in in submitEmailOrPassword uses
 * its own local listener instead.
 */
class AccountLoginActivity : AccountLoginActivityBase(), SignInHelper.SignInListener, SsoLoginCallback {

    /**
     * Created in onCreate and used for provider availability, starting SSO sign-in,
     * saved-credential requests and saving, and forwarding activity results, so nothing may reach
     * it before onCreate has run.
     */
    private lateinit var loginHelper: SignInFlowHelper
    private lateinit var avatarChooserComponent: AvatarChooser
    /**
     * Replaced by the "extra_nav_from" extra when that is present; it feeds the legal text, every
     * usage event and the help link.
     */
    private var navFrom: String = "unknown"
    /**
     * When true the email page never moves to sign-up: handleEmailCheck ignores a valid-email
     * response, and the baseline mode becomes INPUT_EMAIL_LOGIN_ONLY.
     */
    private var isLoginOnly: Boolean = false
    /**
     * Besides being passed to usage logging, it decides whether skipping calls
     * AccountFlow.onSkipped and helps choose eventCategory.
     */
    private var inFirstLaunch: Boolean = false
    /**
     * Combined with FlipboardManager's first-launch flag to form the second argument of the
     * sign-in helper.
     */
    private var initializedFromBriefing = false

    // The content layout and the flipper are bound to the same view.
    private val contentLayout: View by bind(R.id.view_flipper)
    private val viewFlipper: ViewFlipper by bind(R.id.view_flipper)
    private val skipButton: View by bind(R.id.skip_btn)
    private val buttonsHeaderTextView: TextView by bind(R.id.buttons_header_text)
    private val buttonsSubheaderTextView: TextView by bind(R.id.buttons_subheader_text)
    private val emailButton: IconButton by bind(R.id.email_button)
    private val googleSsoButton: View by bind(R.id.google_sso_button)
    private val facebookSsoButton: View by bind(R.id.facebook_sso_button)
    private val twitterSsoButton: View by bind(R.id.twitter_sso_button)
    private val samsungSsoButton: View by bind(R.id.samsung_sso_button)
    private val tosAndPrivacyTextView: TextView by bind(R.id.tos_and_privacy_text)
    private val emailButtonLoginLink: TextView by bind(R.id.email_login_link)
    private val emailHeaderTextView: TextView by bind(R.id.email_header_text)
    private val emailSubheaderTextView: TextView by bind(R.id.email_subheader_text)
    private val usernameOrEmailInputLayout: TextInputLayout by bind(R.id.input_layout_username_email)
    private val usernameOrEmailEditText: EditText by bind(R.id.edit_username_email)
    private val avatarImageView: ImageView by bind(R.id.avatar_image_view)
    private val fullNameEditText: FLTextInputEditText by bind(R.id.edit_name)
    private val fullNameTextLayout: TextInputLayout by bind(R.id.input_layout_name)
    private val usernameTextLayout: UsernameTextInput by bind(R.id.username_input_layout)
    private val usernameEditText: FLTextInputEditText by bind(R.id.username_edit_text)
    private val userBioTextLayout: TextInputLayout by bind(R.id.input_layout_user_bio)
    private val userBioEditText: FLTextInputEditText by bind(R.id.user_bio_edit_text)
    private val passwordInputLayout: TextInputLayout by bind(R.id.input_layout_password)
    private val passwordEditText: EditText by bind(R.id.edit_password)
    private val helpLinkTextView: TextView by bind(R.id.help_text)
    private val emailNextButton: IconButton by bind(R.id.email_next_button)
    private val detailsNextButton: IconButton by bind(R.id.details_next_button)

    /**
     * Upper bound for the full name length validator built in onCreate.
     */
    private val fullNameMaxLength: Int by bindInteger(R.integer.full_name_max_length)

    /**
     * Upper bound for the bio length validator built in onCreate.
     */
    private val bioMaxLength: Int by bindInteger(R.integer.bio_max_length)

    /**
     * Text color of either Next button while it is enabled; disabledColor below is used otherwise.
     */
    private val enabledColor: Int by bindColor(R.color.gray_dark)

    private val disabledColor: Int by bindColor(R.color.gray_light)

    private val emptyInputError: String by bindString(R.string.authentication_login_empty_field)

    private val invalidUsernameError: String by bindString(R.string.authentication_login_invalid_username)

    private val invalidEmailError: String by bindString(R.string.authentication_login_invalid_email)

    /**
     * Formatted once, on first use, with the PasswordMinLength value read at that moment.
     */
    private val passwordLengthError by lazy {
        getString(R.string.authentication_login_password_too_short, appSettings().PasswordMinLength)
    }

    private val inputTooLongError: String by bindString(R.string.authentication_login_input_too_long)

    private val loginLabel: String by bindString(R.string.login)

    private val signupLabel: String by bindString(R.string.authentication_login_sign_up)

    /**
     * Baseline email-entry mode for this launch, either INPUT_EMAIL or INPUT_EMAIL_LOGIN_ONLY; the
     * view model's inputState equals it while only the email field is shown and differs once a
     * password step is active.
     */
    private var currentInputState: LoginInputMode = LoginInputMode.INPUT_EMAIL

    /**
     * Lazy, so the category is fixed at its first access; that access has to come after onCreate
     * reads inFirstLaunch, otherwise the plain firstlaunch category would stick for the whole
     * screen.
     */
    private val eventCategory by lazy {
        if (inFirstLaunch && viewModel.isBranchFirstLaunch) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }

    /**
     * Holds the page, entry mode, last email, login-done flag and saved-credential token;
     * provideViewModel hands this same instance to the base class.
     */
    private val viewModel: AccountLoginViewModel by lazy(AccountViewModelProvider(this))

    private val nameFilter by lazy {
        // Fails on blank text and reports the empty-field message.
        InputValidator(emptyInputError) { it.isNotBlank() }
    }

    private val loginInputValidator by lazy {
        InputValidator(invalidEmailError) { Patterns.EMAIL_ADDRESS.matcher(it).matches() }
    }

    private val bioFilter by lazy {
        InputValidator(invalidUsernameError) { !Patterns.EMAIL_ADDRESS.matcher(it).matches() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        useDefaultTransition = false
        setContentView(R.layout.account_login_layout)
        // Launch options come from the intent extras written by the companion's starters; missing
        // booleans default to false.
        isLoginOnly = intent.getBooleanExtra("extra_is_login_only", false)
        inFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false)
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom
        // The skip button only gets a click handler when the extra asks for it; otherwise it is
        // removed from the layout.
        if (intent.getBooleanExtra("extra_show_skip_button", false)) {
            skipButton.setOnClickListener { v -> onSkipClicked(v) }
        } else {
            skipButton.visibility = View.GONE
        }
        SectionCoverUtil.setLegalText(tosAndPrivacyTextView, navFrom)

        // The second argument is true when the screen was opened from a briefing or when the app
        // reports a first launch.
        loginHelper = SignInFlowHelper(this, initializedFromBriefing || FlipboardManager.instance.isFirstLaunch(), this)

        // Provider buttons are shown or hidden once, at creation, according to what the helper
        // reports as available; the numeric arguments are passed through unchanged.
        googleSsoButton.visibility = if (loginHelper.isGoogleSignInAvailable(131)) View.VISIBLE else View.GONE
        facebookSsoButton.visibility = if (loginHelper.isFacebookSignInAvailable()) View.VISIBLE else View.GONE
        twitterSsoButton.visibility = if (loginHelper.isTwitterSignInAvailable()) View.VISIBLE else View.GONE
        samsungSsoButton.visibility = if (loginHelper.isSamsungSignInAvailable(133, 134)) View.VISIBLE else View.GONE

        val actionType = intent.getIntExtra("briefing_action_type", -1)
        val topicName = intent.getStringExtra("briefing_topic_name")

        // Action type 1 names the topic when one was given, for example a topic "Tech" fills the
        // topic header, and falls back to generic wording otherwise; type 2 uses the magazine
        // header; any other value, including the -1 default, picks login or sign-up wording from
        // isLoginOnly.
        buttonsHeaderTextView.text = when (actionType) {
            1 -> if (topicName != null) MessageFormatter.format(getString(R.string.topic_follow_login_header), topicName) else getString(R.string.follow_login_header_generic)
            2 -> getString(R.string.magazine_follow_login_header)
            else -> getString(if (isLoginOnly) R.string.account_login_page_header else R.string.account_signup_page_header)
        }
        // Types 1 and 2 share one subheader rule, so a magazine action that also carries a topic
        // name still gets the topic subheader.
        buttonsSubheaderTextView.text = if (actionType == 1 || actionType == 2) {
            if (topicName != null) MessageFormatter.format(getString(R.string.topic_follow_subheader), topicName) else getString(R.string.follow_subheader_generic)
        } else {
            if (isLoginOnly) getString(R.string.account_login_page_subheader) else getString(R.string.account_signup_page_subheader)
        }
        // Starts disabled; the watchers below enable it only once the visible fields carry no
        // error.
        emailNextButton.isEnabled = false
        // Registered before the Next-button watcher on the same field, and text watchers run in
        // the order added, so the error set here is already current when enablement is computed.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val email = s.toString().trim()
                // Only a real change of the trimmed text resets the mode, so adding a trailing
                // space does nothing; editing the address after a password step appeared returns
                // to the baseline mode and hides the password field.
                if (viewModel.lastEmail != email) {
                    viewModel.lastEmail = email
                    setInputState(currentInputState)
                }
                // The field accepts either an email or a loose username shape; for example "ann"
                // passes the username pattern, while blank text reports the empty-field message.
                usernameOrEmailInputLayout.error = when {
                    email.isBlank() -> emptyInputError
                    !Patterns.EMAIL_ADDRESS.matcher(email).matches() && !UsernameEditText.looseUsernamePattern.matcher(email).matches() -> invalidEmailError
                    else -> null
                }
            }
        })
        // Shared by the email and password fields so that typing in either re-evaluates the Next
        // button.
        val emailNextTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val enabled = when {
                    // In the baseline mode only the email error matters; in a password mode both
                    // must be clear, so a valid email with an empty password still leaves the
                    // button disabled.
                    viewModel.inputState == currentInputState -> usernameOrEmailInputLayout.error == null
                    else -> usernameOrEmailInputLayout.error == null && passwordInputLayout.error == null
                }
                emailNextButton.isEnabled = enabled
                emailNextButton.setTextColor(if (enabled) enabledColor else disabledColor)
            }
        }
        usernameOrEmailEditText.addTextChangedListener(emailNextTextWatcher)
        // Recomputes the password error on every change; the length rule applies only in modes
        // whose enforcePasswordCharacterLimit is set, so a login password shorter than the minimum
        // is not flagged by it.
        passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                passwordInputLayout.error = when {
                    s.toString().isBlank() -> emptyInputError
                    // With a minimum of 6, "abc" in sign-up mode shows the length message, while
                    // "" always shows the empty-field message first.
                    viewModel.inputState.enforcePasswordCharacterLimit && s.toString().length < appSettings().PasswordMinLength -> passwordLengthError
                    else -> null
                }
            }
        })
        passwordEditText.addTextChangedListener(emailNextTextWatcher)
        // Starts disabled; updateDetailsNextButton decides after every change to name, username or
        // bio.
        detailsNextButton.isEnabled = false
        val detailsTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateDetailsNextButton()
            }
        }
        fullNameEditText.addTextChangedListener(detailsTextWatcher)
        // Validators are added name-not-blank, not-an-email, then length, and validate on the
        // field uses this set.
        val fullNameLengthValidator = InputValidator(inputTooLongError) { inputText -> inputText.length <= fullNameMaxLength }
        fullNameEditText.addValidator(nameFilter).addValidator(bioFilter).addValidator(fullNameLengthValidator)
        // Validation also runs when the name field loses focus, so its error shows even without
        // further typing.
        fullNameEditText.setOnFocusChangeListener { v, hasFocus -> onFullNameFocusChanged(v, hasFocus) }

        // An empty username counts as acceptable input, and every state change reported by the
        // username layout re-evaluates the details button.
        usernameTextLayout.allowEmptyInput = true
        usernameTextLayout.onStateChanged = { updateDetailsNextButton() }
        usernameEditText.addTextChangedListener(detailsTextWatcher)
        emailButton.setOnClickListener { v -> onEmailButtonClicked(v) }
        userBioEditText.addTextChangedListener(detailsTextWatcher)

        userBioEditText.bindHints(
                userBioTextLayout,
                getString(R.string.account_setup_bio_field_title),
                getString(R.string.onboarding_profile_creation_bio_hint))
        // Bio length is the only rule on the bio field.
        val bioLengthValidator = InputValidator(inputTooLongError) { inputText -> inputText.length <= bioMaxLength }
        userBioEditText.addValidator(bioLengthValidator)

        // After an avatar is picked, focus moves to the first empty text field.
        avatarChooserComponent = AvatarChooser(this, avatarImageView, onChooseComplete = { focusFirstEmptyField() })
        // When account details are still pending the flow resumes straight on the details page,
        // and the login is marked done so onDestroy does not log an unfinished exit; otherwise
        // entering the screen is logged.
        if (AccountFlow.hasPendingAccountDetails()) {
            viewModel.isLoginDone = true
            showDetailsPage()
        } else {
            LoginUsage.logEnterEvent(inFirstLaunch, viewModel.step.usageName, navFrom, eventCategory)
        }
        // Computed before viewModel.init so the init lambda can copy it; if init already ran for
        // this view model, its stored inputState is kept.
        currentInputState = if (isLoginOnly) LoginInputMode.INPUT_EMAIL_LOGIN_ONLY else LoginInputMode.INPUT_EMAIL
        viewModel.init {
            inputState = currentInputState
        }
        // Page and mode are restored from the view model, so a step set by showDetailsPage above
        // stays in place.
        setFlipperPage(viewModel.step)
        setInputState(viewModel.inputState)

        emailButtonLoginLink.setOnClickListener { sendLoginLink() }
        googleSsoButton.setOnClickListener { v -> onGoogleClicked(v) }
        facebookSsoButton.setOnClickListener { v -> onFacebookClicked(v) }
        twitterSsoButton.setOnClickListener { v -> onTwitterClicked(v) }
        samsungSsoButton.setOnClickListener { v -> onSamsungClicked(v) }
        helpLinkTextView.setOnClickListener { v -> onHelpClicked(v) }
        emailNextButton.setOnClickListener { v -> onEmailNextClicked(v) }
        detailsNextButton.setOnClickListener { v -> onDetailsNextClicked(v) }
        usernameOrEmailEditText.setOnEditorActionListener { v, actionId, event -> onEmailEditorAction(v, actionId, event) }
        passwordEditText.setOnEditorActionListener { v, actionId, event -> onPasswordEditorAction(v, actionId, event) }
        // Posted so the height is known after layout; the content starts one full height below and
        // slides up over 300 ms, mirroring finish.
        contentLayout.post {
            contentLayout.translationY = contentLayout.height.toFloat()
            contentLayout.animate().translationY(0.0f).setInterpolator(DecelerateInterpolator()).setDuration(300L)
        }

        // Only a link with both a non-empty email and a non-empty token starts sign-in; a screen
        // opened from a login link without both shows the invalid-link toast instead.
        val email = intent.getStringExtra("login_link_email")
        val token = intent.getStringExtra("login_link_token")
        if (!email.isNullOrEmpty() && !token.isNullOrEmpty()) {
            showSnackbar(true)
            SignInHelper.signInWithMagicLink(email, token, this)
        } else if (navFrom == "login_link") {
            CustomToast.postMessage(this, getString(R.string.login_link_invalid))
        }
    }

    /**
     * Handles SSO, saved-credential and login-link successes; marking login done suppresses the
     * abandoned exit event in onDestroy.
     */
    override fun onSignInSuccess(method: SignInHelper.SignInMethod, isExistingUser: Boolean, credentials: SignInHelper.Credentials2?) {
        viewModel.isLoginDone = true
        LoginUsage.logExitEvent(inFirstLaunch, eventCategory, viewModel.step.usageName, navFrom, method, isExistingUser, credentials, 1)
        // FirstLaunch.handled is set to whether the account already existed.
        FirstLaunch.handled = isExistingUser
        dismissProgressDialog()
        // Existing users leave with a result right away; new users are prefilled with the name
        // from their linked account, flagged as having pending details, and sent to the details
        // page.
        if (isExistingUser) {
            finishWithResult(true)
        } else {
            val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
            fullNameEditText.setText(account?.name)
            FlipboardManager.instance.prefs.edit {
                putBoolean("pref_pending_account_details", true)
            }
            showDetailsPage()
        }
    }

    /**
     * Removes the loading indicator, shows a dialog, and drops a saved credential that came from
     * the credential store.
     */
    override fun onSignInFailure(error: String?, credentials: SignInHelper.Credentials2?) {
        dismissProgressDialog()
        showErrorMessage(true, error)
        if (credentials != null && credentials.fromSmartLock) {
            loginHelper.deleteCredential(credentials)
        }
    }

    /**
     * A provider token is exchanged for a Flipboard sign-in with this activity as the listener,
     * behind a non-cancelable loading indicator.
     */
    override fun onServiceTokenReceived(serviceId: String, token: String, tokenSecret: String?, serviceUserId: String?) {
        showSnackbar(true)
        SignInHelper.signInWithService(serviceId, token, tokenSecret, serviceUserId, isLoginOnly, this)
    }

    /**
     * The error type is tracked before the shared failure path runs; no credential is passed, so
     * nothing is deleted.
     */
    override fun onServiceLoginFailed(serviceId: String, errorMessage: String?, errorType: String?) {
        SignInHelper.trackDisplayError(errorType, SignInHelper.parseServiceIdentifier(serviceId), isLoginOnly)
        onSignInFailure(errorMessage, null)
    }

    override fun onSignInMethodCancelled(method: SignInHelper.SignInMethod) {
        SignInHelper.trackDisplayError(UsageEvent.EventDataType.user_cancelled.name, method, isLoginOnly)
    }

    /**
     * Bridges the saved-credential lookup back to the email page: a returned credential (or null)
     * fills the form, while an accepted credential signs in directly.
     */
    private val smartLockCredentialCallback = object : SmartLockHelper.CredentialCallback {
        override fun onCredentialResult(info: SignInHelper.Credentials2?) {
            applySavedCredentials(info)
        }

        override fun onProviderChosen(method: SignInHelper.SignInMethod) {
            SignInHelper.trackDisplayError(UsageEvent.EventDataType.user_cancelled_smartlock.name, method, true)
        }

        override fun onCredentialAccepted(userCredential: SignInHelper.Credentials2) {
            showSnackbar(true)
            SignInHelper.signInWithCredentials(userCredential, true, this@AccountLoginActivity)
        }
    }

    /**
     * Entry point of the email flow: resets the mode to the baseline, logs the tap, then asks the
     * credential store first.
     */
    private fun beginSignIn() {
        currentInputState = if (isLoginOnly) LoginInputMode.INPUT_EMAIL_LOGIN_ONLY else LoginInputMode.INPUT_EMAIL
        viewModel.inputState = currentInputState
        setInputState(viewModel.inputState)
        LoginUsage.logTapEvent(inFirstLaunch, eventCategory, navFrom, SignInHelper.SignInMethod.flipboard)
        if (SmartLockAvailability.instance.isAvailable(this)) {
            // A true return means the callback will continue the flow, so the form is not touched
            // here; in every other case the form is cleared and the email page opened by
            // applySavedCredentials(null).
            if (loginHelper.requestCredentials(true, 128, 130, smartLockCredentialCallback)) {
                return
            }
        }
        applySavedCredentials(null)
    }

    override fun getScreenName(): String {
        return "account_login"
    }

    override fun provideViewModel(): AccountLoginViewModel {
        return viewModel
    }

    /**
     * Results are forwarded to the sign-in helper so provider sign-in screens started through it
     * can complete.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back steps through the pages: from the link confirmation to email entry, from a password
     * mode to the baseline email mode, from the baseline email page to the buttons; any other page
     * closes the screen.
     */
    override fun onBackPressed() {
        when {
            viewModel.step == AccountLoginPage.LOGIN_LINK_CHECK_EMAIL -> {
                setFlipperPage(AccountLoginPage.EMAIL_INPUT)
                setInputState(currentInputState)

                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            }
            viewModel.step == AccountLoginPage.EMAIL_INPUT -> {
                if (viewModel.inputState != currentInputState) {
                    setInputState(currentInputState)

                    usernameOrEmailEditText.requestFocus()
                    usernameOrEmailEditText.selectAll()
                } else {
                    viewFlipper.setInAnimation(this, R.anim.slide_in_from_left)
                    viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right)
                    setFlipperPage(AccountLoginPage.BUTTONS)
                }
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * Closing is delayed by the 300 ms slide-down, and the real finish runs only when the
     * animation ends, so code after a finish call still runs while the activity is open.
     */
    override fun finish() {
        contentLayout.animate().translationY(contentLayout.height.toFloat()).setInterpolator(DecelerateInterpolator()).setDuration(300L)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        super@AccountLoginActivity.finish()
                    }
                })
    }

    /**
     * In the baseline mode Next checks the entered email or username with the server; in a
     * password mode it submits.
     */
    private fun onNextClicked() {
        if (viewModel.inputState == currentInputState) {
            checkLoginInput()
        } else {
            submitEmailOrPassword()
        }
    }

    /**
     * Without a network a dialog is shown, the error tracked and nothing sent.
     */
    private fun checkLoginInput() {
        if (LoginUsage.showNoNetworkDialog(this)) {
            SignInHelper.trackDisplayError(UsageEvent.EventDataType.no_network.name, SignInHelper.SignInMethod.flipboard, isLoginOnly)
            return
        }
        emailNextButton.showLoading(null)
        val input = usernameOrEmailEditText.text.toString().trim()
        // Both checks drop a response if the field text has changed since the request, so a stale
        // answer cannot switch modes; doFinally hides the loading state whether a response was
        // kept, dropped or failed.
        if (loginInputValidator.isValid(input)) {
            FlipboardManager.instance.flapClient.getClient().checkEmail(input)
                    .subscribeOnIo()
                    .filter { isEmailInputUnchanged(input) }
                    .observeOnMain()
                    .doOnNext { response -> handleEmailCheck(response) }
                    .doFinally { hideLoadingAfterEmailCheck() }
                    .subscribe(SimpleObserver<CheckEmailResponse>())
        } else {
            FlipboardManager.instance.flapClient.getClient().checkUsername(input)
                    .subscribeOnIo()
                    .filter { isUsernameInputUnchanged(input) }
                    .observeOnMain()
                    .doOnNext { response -> handleUsernameCheck(response) }
                    .doFinally { hideLoadingAfterUsernameCheck() }
                    .subscribe(SimpleObserver<CheckUsernameResponse>())
        }
    }

    private fun isEmailInputUnchanged(input: String): Boolean {
        return usernameOrEmailEditText.text.toString().trim() == input
    }

    /**
     * In sign-up mode a valid email opens password sign-up; a response with error code 3109 opens
     * password login; anything else marks the email as invalid.
     */
    private fun handleEmailCheck(response: CheckEmailResponse) {
        if (!isLoginOnly && response.valid) {
            setInputState(LoginInputMode.INPUT_PASSWORD_SIGNUP)
        } else if (response.errorcode == 3109) {
            setInputState(LoginInputMode.INPUT_PASSWORD_LOGIN)
        } else {
            usernameOrEmailInputLayout.error = invalidEmailError
        }
    }

    private fun hideLoadingAfterEmailCheck() {
        emailNextButton.hideLoading()
    }

    /**
     * An available username means no account to log into, so it is reported as invalid; a taken
     * one opens password login.
     */
    private fun handleUsernameCheck(response: CheckUsernameResponse) {
        if (response.available) {
            usernameOrEmailInputLayout.error = invalidEmailError
        } else {
            setInputState(LoginInputMode.INPUT_PASSWORD_LOGIN)
        }
    }

    private fun hideLoadingAfterUsernameCheck() {
        emailNextButton.hideLoading()
    }

    private fun isUsernameInputUnchanged(input: String): Boolean {
        return usernameOrEmailEditText.text.toString().trim() == input
    }

    /**
     * Submits the email or username with the password; the login mode calls password login, every
     * other mode calls sign-up.
     */
    private fun submitEmailOrPassword() {
        val login = viewModel.inputState == LoginInputMode.INPUT_PASSWORD_LOGIN

        if (LoginUsage.showNoNetworkDialog(this)) {
            SignInHelper.trackDisplayError(UsageEvent.EventDataType.no_network.name, SignInHelper.SignInMethod.flipboard, login)
            return
        }
        // Returns early while the Next button is not clickable.
        if (!emailNextButton.isClickable) {
            return
        }
        emailNextButton.showLoading(if (login) loginLabel else signupLabel)
        val username = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        // On success, usage is logged and the credential is saved; the flow then continues through
        // PendingAccountAction with this activity, not by finishing here.
        val listener = object : SignInHelper.SignInListener {
            override fun onSignInSuccess(method: SignInHelper.SignInMethod, isExistingUser: Boolean, credentials: SignInHelper.Credentials2?) {
                viewModel.isLoginDone = true

                UsageEvent.Companion.create(UsageEvent.EventAction.exit, eventCategory)
                        .set(UsageEvent.CommonEventData.type, AccountLoginPage.EMAIL_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.method, if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()

                LoginUsage.logExitEvent(inFirstLaunch, eventCategory, viewModel.step.usageName, navFrom, method, isExistingUser, credentials, 1)
                // FirstLaunch.handled is only touched for sign-ups.
                if (!login) {
                    FirstLaunch.handled = isExistingUser
                }
                loginHelper.saveCredential(credentials, 129, PendingAccountAction(isExistingUser, this@AccountLoginActivity))
            }

            // Failure restores the button and shows the error; the dialog form is used only for
            // logins.
            override fun onSignInFailure(error: String?, credentials: SignInHelper.Credentials2?) {
                emailNextButton.hideLoading()
                showErrorMessage(login, error)
            }
        }
        if (login) {
            SignInHelper.signInWithPassword(username, password, viewModel.credentialToken, true, listener)
        } else {
            // The saved-credential token, when present, is passed to both calls.
            SignInHelper.signUpWithPassword(username, password, null, viewModel.credentialToken, listener)
        }
    }

    private fun onEmailButtonClicked(view: View) {
        beginSignIn()
    }

    private fun onGoogleClicked(view: View) {
        loginHelper.startSignIn(SignInHelper.SignInMethod.google, inFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onFacebookClicked(view: View) {
        loginHelper.startSignIn(SignInHelper.SignInMethod.facebook, inFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onTwitterClicked(view: View) {
        loginHelper.startSignIn(SignInHelper.SignInMethod.twitter, inFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onSamsungClicked(view: View) {
        loginHelper.startSignIn(SignInHelper.SignInMethod.samsung, inFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onHelpClicked(view: View) {
        openAccountHelp()
    }

    private fun onEmailNextClicked(view: View) {
        onNextClicked()
    }

    /**
     * The help address from settings is rewritten before launching.
     */
    private fun openAccountHelp() {
        ActivityIntents.launchUrl(this, null, FlipboardManager.instance.rewriteUrl(appSettings().accountHelpURLString), navFrom)
    }

    /**
     * Reports whether an existing account was used, posts the matching user change event, then
     * starts the animated finish.
     */
    private fun finishWithResult(loggedIntoExisting: Boolean) {
        hideKeyboard(contentView)
        val result = Intent().putExtra("logged_into_existing_account", loggedIntoExisting)
        setResult(Activity.RESULT_OK, result)
        val userChangeEvent = if (loggedIntoExisting) ExistingAccountLoginEvent() else UserStateHolder()
        AccountFlow.events().post(userChangeEvent)
        finish()

        // Both follow-ups run right after finish is requested, while the slide-down is still
        // playing.
        if (intent.getBooleanExtra("extra_setup_account_after_login", false)) {
            SignInHelper.setupAccount(loggedIntoExisting, navFrom)
        }

        if (intent.getBooleanExtra("extra_launch_main_activity_after_login", false)) {
            val mainIntent = LaunchActivity.createIntent(this, "firstlaunch")
            // The new task flags replace the current task with the main screen.
            mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(mainIntent)
        }
    }

    /**
     * Requests a login link for the trimmed email; the link and Next button stay disabled or
     * loading until the callback returns.
     */
    private fun sendLoginLink() {
        emailButtonLoginLink.isClickable = false
        emailNextButton.showLoading(loginLabel)

        hideKeyboard(contentView)
        val email = usernameOrEmailEditText.text.toString().trim()
        SignInHelper.requestMagicLink(email) { errorMessage ->
            emailButtonLoginLink.isClickable = true
            emailNextButton.hideLoading()
            // A null error means the request succeeded and the check-your-email page slides in;
            // otherwise a dialog shows the message.
            if (errorMessage == null) {
                viewFlipper.setInAnimation(this@AccountLoginActivity, R.anim.slide_in_from_right)
                viewFlipper.setOutAnimation(this@AccountLoginActivity, R.anim.slide_out_to_left)
                setFlipperPage(AccountLoginPage.LOGIN_LINK_CHECK_EMAIL)
            } else {
                showErrorMessage(true, errorMessage)
            }
        }
    }

    /**
     * Slides to the details page, logs entering it, and focuses the first empty field.
     */
    private fun showDetailsPage() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_right)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left)
        setFlipperPage(AccountLoginPage.DETAILS_INPUT)

        UsageEvent.Companion.create(UsageEvent.EventAction.enter, eventCategory)
                .set(UsageEvent.CommonEventData.type, AccountLoginPage.DETAILS_INPUT.usageName)
                .submit()

        focusFirstEmptyField()
    }

    /**
     * Focus order is full name, then username, then bio, which receives focus even when it is
     * filled.
     */
    private fun focusFirstEmptyField() {
        val focusView: EditText = when {
            fullNameEditText.text.isNullOrBlank() -> fullNameEditText
            usernameEditText.text.isNullOrBlank() -> usernameEditText
            else -> userBioEditText
        }

        // Clear and request focus again so the field gets focused even if it already had focus.
        focusView.clearFocus()
        focusView.requestFocus()
    }

    /**
     * Keeps the view model's step and the flipper's displayed child in step; each page's index has
     * to match its child position in the layout.
     */
    private fun setFlipperPage(page: AccountLoginPage) {
        viewModel.step = page
        viewFlipper.displayedChild = page.index
    }

    /**
     * Fills the form from a saved credential or clears it when there is none, storing or dropping
     * the credential token used by password sign-in and sign-up.
     */
    private fun applySavedCredentials(credentials: SignInHelper.Credentials2?) {
        if (credentials != null) {
            viewModel.credentialToken = credentials.idToken
            usernameOrEmailEditText.setText(credentials.email)
            passwordEditText.setText(credentials.password)

            fullNameEditText.setText(credentials.fullName)
        } else {
            viewModel.credentialToken = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)

            fullNameEditText.setText(null)
        }

        // setText above fires the field watchers, which may set errors such as the empty-field
        // message, so errors are cleared afterwards.
        usernameOrEmailInputLayout.error = null
        passwordInputLayout.error = null
        fullNameEditText.error = null

        // Moves to the email page and logs entering it only when another page is showing.
        if (viewModel.step != AccountLoginPage.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_right)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left)
            setFlipperPage(AccountLoginPage.EMAIL_INPUT)

            UsageEvent.Companion.create(UsageEvent.EventAction.enter, eventCategory)
                    .set(UsageEvent.CommonEventData.type, AccountLoginPage.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else LoginUsage.getUserMethod())
                    .submit()
        }

        // An empty email waits for the user; a filled one is checked immediately, the same as
        // tapping Next.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            checkLoginInput()
        }
    }

    /**
     * The checks short-circuit, so once one field fails the later ones are not validated and their
     * error display is not refreshed.
     */
    private fun updateDetailsNextButton() {
        val enabled = fullNameEditText.validate(fullNameTextLayout) &&
                usernameEditText.validate() &&
                userBioEditText.validate(userBioTextLayout) &&
                usernameTextLayout.hasValidInput
        detailsNextButton.isEnabled = enabled
        detailsNextButton.setTextColor(if (enabled) enabledColor else disabledColor)
    }

    /**
     * Skipping still returns RESULT_OK, so onLoginResult reports succeeded with
     * loggedInToExistingAccount false.
     */
    private fun onSkipClicked(view: View) {
        if (inFirstLaunch) {
            AccountFlow.onSkipped()
        }
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun onDetailsNextClicked(view: View) {
        submitAccountDetails()
    }

    /**
     * Sends name (trimmed), chosen avatar, bio and username as they are; the subscription is bound
     * to this activity.
     */
    private fun submitAccountDetails() {
        val name = fullNameEditText.text.toString().trim()
        val avatar = avatarChooserComponent.avatarUrl
        val bio = userBioEditText.text.toString()
        val username = usernameEditText.text.toString()
        FlipboardManager.instance.updateProfile(name, avatar, bio, username).observeOnMain().bindToActivity(this)
                .subscribe(object : SimpleObserver<UserInfo>() {
                    // A failed update still closes the screen as a new account, leaving the
                    // pending-details flag set.
                    override fun onFailure(e: Throwable) {
                        finishWithResult(false)
                    }

                    override fun onComplete() {
                        UsageEvent.Companion.create(UsageEvent.EventAction.exit, eventCategory)
                                .set(UsageEvent.CommonEventData.type, AccountLoginPage.DETAILS_INPUT.usageName)
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()

                        // The flag set for new users in onSignInSuccess is cleared only after a
                        // completed update.
                        FlipboardManager.instance.prefs.edit {
                            putBoolean("pref_pending_account_details", false)
                        }
                        finishWithResult(false)
                    }
                })
    }

    /**
     * The || joins the Next action with an Enter key event; returning false when the field has an
     * error leaves the key to the system.
     */
    private fun onEmailEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        var handled = actionId == EditorInfo.IME_ACTION_NEXT || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
        if (handled && usernameOrEmailInputLayout.error != null) {
            handled = false
        }
        if (handled) {
            onNextClicked()
        }
        return handled
    }

    /**
     * Done or Enter submits directly, but only when neither the password nor the email field shows
     * an error.
     */
    private fun onPasswordEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        var handled = actionId == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
        if (handled && (passwordInputLayout.error != null || usernameOrEmailInputLayout.error != null)) {
            handled = false
        }
        if (handled) {
            submitEmailOrPassword()
        }
        return handled
    }

    /**
     * Losing focus validates the full name so its error appears.
     */
    private fun onFullNameFocusChanged(view: View, hasFocus: Boolean) {
        if (!hasFocus) {
            fullNameEditText.validate(fullNameTextLayout)
        }
    }

    /**
     * Switches the email page between the baseline mode and the two password modes, updating texts
     * from the mode's resources.
     */
    private fun setInputState(state: LoginInputMode) {
        viewModel.inputState = state
        emailHeaderTextView.setText(state.headerTextResId)
        emailSubheaderTextView.setText(state.subheaderTextResId)
        emailNextButton.setText(state.buttonTextResId)
        // Clearing the password fires its watcher, which sets the empty-field message, so the
        // error is reset on the next line.
        passwordEditText.setText(null)
        passwordInputLayout.error = null

        // The baseline mode is matched first and hides the password; login shows the password and
        // the login-link option; any other mode, such as sign-up, shows only the password.
        when (state) {
            currentInputState -> {
                passwordInputLayout.visibility = View.GONE
                emailButtonLoginLink.visibility = View.GONE
            }
            LoginInputMode.INPUT_PASSWORD_LOGIN -> {
                passwordInputLayout.visibility = View.VISIBLE
                emailButtonLoginLink.visibility = View.VISIBLE
                passwordEditText.requestFocus()
            }
            else -> {
                passwordInputLayout.visibility = View.VISIBLE
                emailButtonLoginLink.visibility = View.GONE
                passwordEditText.requestFocus()
            }
        }

        helpLinkTextView.visibility = if (state == LoginInputMode.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    /**
     * Blank messages become the generic try-again text; the dialog offers a help button and is
     * posted to the content view before being shown.
     */
    private fun showErrorMessage(showDialog: Boolean, errorMessage: String?) {
        val message = if (errorMessage.isNullOrBlank()) getString(R.string.please_try_again_later) else errorMessage
        if (showDialog) {
            val builder = FLDialogBuilder(this)
            builder.setTitle(getString(R.string.generic_login_err_title))
            builder.setPositiveButton(R.string.ok_button, null)
            builder.setNegativeButton(R.string.help_button) { _, _ ->
                ActivityIntents.launchUrl(this, null, FlipboardManager.instance.rewriteUrl(appSettings().accountHelpURLString), navFrom)
            }
            builder.setMessage(message)
            contentView.post { showAlertDialog(builder) }
        } else {
            ErrorAlerts.show(this, getString(R.string.login_error_title), message, false)
        }
    }

    /**
     * Shows a non-cancelable loading indicator with login or sign-up text; dismissProgressDialog
     * in the success and failure callbacks removes it.
     */
    private fun showSnackbar(showLogin: Boolean) {
        loadingIndicator().setText(if (showLogin) R.string.login else R.string.authentication_login_sign_up).setCancelable(false).show()
    }

    /**
     * Leaving without any completed login logs an exit with success 0 for the current page.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!viewModel.isLoginDone) {
            LoginUsage.logExitEvent(inFirstLaunch, eventCategory, viewModel.step.usageName, navFrom, null, false, null, 0)
        }
    }

    /**
     * Screen state kept in the view model; isBranchFirstLaunch reads the repository each time it
     * is asked.
     */
    class AccountLoginViewModel(private val branchRepository: BranchRepository) : ActivityViewModel() {
        // persisted data
        var step = AccountLoginPage.BUTTONS
        var lastEmail = ""
        var inputState = LoginInputMode.INPUT_EMAIL
        var isLoginDone = false

        /**
         * Token from a saved credential, sent with password sign-in and sign-up; null when no
         * credential was applied.
         */
        var credentialToken: String? = null
        private var initialized = false

        val isBranchFirstLaunch: Boolean
            get() = branchRepository.isBranchEnabled

        // Runs the initialization only once per view model.
        fun init(initialization: AccountLoginViewModel.() -> Unit) {
            if (!initialized) {
                initialized = true
                // Runs with the view model as receiver, so assignments in the lambda change this
                // instance's fields.
                initialization()
            }
        }
    }

    /**
     * The internal functions give code elsewhere in the module access to private members, such as
     * finishing login, opening the details page or reading the Next button.
     */
    companion object {

        internal fun finishLogin(activity: AccountLoginActivity, loggedIntoExisting: Boolean) = activity.finishWithResult(loggedIntoExisting)

        internal fun isFirstLaunch(activity: AccountLoginActivity): Boolean = activity.inFirstLaunch

        internal fun showDetailsPageOf(activity: AccountLoginActivity) = activity.showDetailsPage()

        internal fun getEmailNextButtonOf(activity: AccountLoginActivity): IconButton = activity.emailNextButton

        /**
         * Writes the base extras read in onCreate; skip button, briefing action and post-login
         * launch are added by the starters.
         */
        fun createIntent(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String?, initializeFromBriefing: Boolean = false, setupAccount: Boolean = false): Intent {
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra("extra_is_login_only", isLoginOnly)
            intent.putExtra("in_first_launch", inFirstLaunch)
            intent.putExtra("extra_initialized_from_briefing", initializeFromBriefing)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("extra_setup_account_after_login", setupAccount)
            return intent
        }

        @JvmStatic
        fun startFromBriefing(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String, action: TypedItem) {
            val intent = createIntent(context, isLoginOnly, inFirstLaunch, navFrom)
            intent.putExtra("extra_setup_account_after_login", true)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            intent.putExtra("briefing_action_type", action.type)
            intent.putExtra("briefing_topic_name", action.topicName)
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }

        @JvmStatic
        fun startFromLoginLink(context: Context, email: String?, token: String?) {
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            intent.putExtra("extra_nav_from", "login_link")
            intent.putExtra("login_link_email", email)
            intent.putExtra("login_link_token", token)
            context.startActivity(intent)
        }

        @JvmStatic
        fun startForResult(
                activity: FlipboardActivity,
                navFrom: String?,
                action: TypedItem? = null,
                isLoginOnly: Boolean = false,
                inFirstLaunch: Boolean = false,
                initializedFromBriefing: Boolean = false,
                showSkipButton: Boolean = false,
                setupAccount: Boolean = true,
                requestCode: Int = 2421,
                onResult: (LoginResult) -> Unit) {

            val intent = createIntent(activity, isLoginOnly, inFirstLaunch, navFrom, initializedFromBriefing, setupAccount)
            action?.apply {
                intent.putExtra("briefing_action_type", action.type)
                intent.putExtra("briefing_topic_name", action.topicName)
            }
            intent.putExtra("extra_show_skip_button", showSkipButton)

            activity.startActivityForResultWithCallback(intent, requestCode) { i, resultCode, data ->
                onLoginResult(onResult, i, resultCode, data)
            }
            activity.overridePendingTransition(0, 0)
        }

        /**
         * Any RESULT_OK counts as success; a tab refresh is requested only on success on a
         * non-tablet device, and a missing data intent means loggedInToExistingAccount is false.
         */
        private fun onLoginResult(onResult: (LoginResult) -> Unit, i: Int, resultCode: Int, data: Intent?) {
            val result = LoginResult(
                    resultCode = resultCode,
                    succeeded = resultCode == Activity.RESULT_OK,
                    shouldTriggerTabRefresh = resultCode == Activity.RESULT_OK && !FlipboardManager.instance.isTabletDevice,
                    loggedInToExistingAccount = data != null && data.getBooleanExtra("logged_into_existing_account", false),
                    customData = data
            )
            onResult(result)
        }

    }
}
