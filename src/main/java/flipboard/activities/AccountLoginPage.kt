package flipboard.activities

/** The pages of the login screen's flipper, with their child index and usage name. */
enum class AccountLoginPage(val index: Int, val usageName: String) {
    BUTTONS(0, "signup_buttons"),
    EMAIL_INPUT(1, "email_input"),
    DETAILS_INPUT(2, "account_details"),
    LOGIN_LINK_CHECK_EMAIL(3, "login_link_check_email")
}
