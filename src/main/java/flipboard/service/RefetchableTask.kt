package flipboard.service

/**
 * Base for tasks that record whether a refetch should be scheduled.
 */
sealed class RefetchableTask(val shouldScheduleRefetch: Boolean)

/** A static file's content, read from the network, the cache or the bundled assets. */
sealed class CachedFileTask(val bytes: ByteArray?, shouldScheduleRefetch: Boolean) : RefetchableTask(shouldScheduleRefetch)

/** Content just fetched from the server. */
class FetchedContent(bytes: ByteArray?) : CachedFileTask(bytes, false)

/** Content read from the cache file or the bundled asset, to be refetched if [shouldScheduleRefetch]. */
class CachedContent(bytes: ByteArray?, shouldScheduleRefetch: Boolean) : CachedFileTask(bytes, shouldScheduleRefetch)

/** No copy of the file is available. */
class EmptyContent : RefetchableTask(true)
