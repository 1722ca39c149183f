package app.di

import events.EventBus

/** Tells ad placement whether the user's GDPR consent is still pending and delivers the consent string once given. */
object GdprManager {
    val eventBus = EventBus<String>()

    init {
        ConsentManager.eventBus.events().subscribe { event ->
            if (AdIdProvider.isPromptNeeded()) eventBus.post(event.usPrivacyString ?: "")
        }
    }

    fun isWaitingForConsent(): Boolean = AdIdProvider.isPromptNeeded() && ConsentManager.isWaitingForConsent()
}
