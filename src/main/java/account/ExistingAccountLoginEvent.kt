package account

/** Posted on [AccountFlow.events] when the user logs into an account that already existed. */
class ExistingAccountLoginEvent
