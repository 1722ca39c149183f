/*
 * A login callback that clears the carousel's pendingAction when login fails, leaving it untouched
 * on success.
 */
package flipboard.gui

import flipboard.service.LoginResult

internal class LoginResultHandler(
        private val carousel: HomeCarouselView
) : (LoginResult) -> Unit {
    override fun invoke(result: LoginResult) {
        if (!result.isSuccessful()) {
            carousel.pendingAction = null
        }
    }
}
