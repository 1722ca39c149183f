package flipboard.service

/**
 * Base for tasks that record whether a refetch should be scheduled.
 */
sealed class RefetchableTask(private val shouldScheduleRefetch: Boolean)
