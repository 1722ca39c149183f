package app.ads2

import flipboard.service.FlipboardManager

/** Tells a returning user, who already went through first launch, from a new one. */
internal object UserStatusChecker {
    fun isExistingUser(): Boolean = !FlipboardManager.instance.isFirstLaunch()
}
