package app.usage

import flipboard.toolbox.usage.UsageEvent

/** Records uncaught crashes of the app session as usage events. */
object UsageSessions {
    @JvmStatic
    fun recordCrash(thread: Thread, throwable: Throwable) {
        val event = UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.app)
        event[UsageEvent.CommonEventData.type] = throwable.javaClass.name
        event[UsageEvent.CommonEventData.source] = thread.name
        event.submit(true)
    }
}
