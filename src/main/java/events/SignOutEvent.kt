package events

/** Posted on [AppEvents] when the user signs out; [restarting] when the app restarts at its launch screen. */
class SignOutEvent(val restarting: Boolean)
