package flipboard.service

import android.content.Intent

/** What the login screen handed back to the screen that started it for a result. */
data class LoginResult(
    val resultCode: Int,
    val succeeded: Boolean,
    val shouldTriggerTabRefresh: Boolean,
    val loggedInToExistingAccount: Boolean,
    val customData: Intent?
) {
    fun isSuccessful(): Boolean = succeeded

    fun isSuccess(): Boolean = succeeded

    fun wasSuccessful(): Boolean = succeeded
}
