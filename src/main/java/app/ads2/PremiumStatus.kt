package app.ads2

import flipboard.service.FlipboardManager

/** Whether the current user holds a paid Flipboard subscription (Flipboard TV premium content). */
object PremiumStatus {
    fun isPremium(): Boolean =
        FlipboardManager.instance.currentUser.getAccount("flipboard")?.hasValidSubscription() == true
}
