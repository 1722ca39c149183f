package flipboard.activities

import androidx.annotation.StringRes
import res.R

/** What the email page of the login screen asks for: the email alone, or the password to log in or sign up. */
enum class LoginInputMode(
    @StringRes val headerTextResId: Int,
    @StringRes val subheaderTextResId: Int,
    @StringRes val buttonTextResId: Int,
    val enforcePasswordCharacterLimit: Boolean
) {
    INPUT_EMAIL(R.string.account_signup_page_header, R.string.account_signup_page_subheader, R.string.next, false),
    INPUT_EMAIL_LOGIN_ONLY(R.string.account_login_page_header, R.string.account_login_page_subheader, R.string.next, false),
    INPUT_PASSWORD_LOGIN(R.string.account_login_page_header, R.string.account_login_page_subheader, R.string.login, false),
    INPUT_PASSWORD_SIGNUP(R.string.account_signup_page_header, R.string.account_signup_page_subheader, R.string.authentication_login_sign_up, true)
}
