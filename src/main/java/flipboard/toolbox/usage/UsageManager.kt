/*
 * Collects usage events, sends them to a server in compressed batches, and keeps the ones that
 * fail on disk to send again later. submit pushes each event into a serialized subject. That
 * subject groups events into a batch once a quiet period passes, URL-encodes the batch as a form
 * field, deflates it and posts it through OkHttp. A network failure or a non-successful response
 * appends the batch to a line-per-event cache file. networkBecameAvailable reads that file on an
 * IO thread, deletes it and sends its events through the same deflate and upload path. Subclasses
 * supply serialization, parsing, the target URL and the success callback.
 */
package flipboard.toolbox.usage

import android.content.Context
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import events.EditionChangedEvent
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import app.android.util.WebUtils.deflate
import app.android.util.WebUtils.urlEncodeQuietly

/**
 * sendToFirebase defaults to a no-op, and logToServer is called only when writing the cache file
 * fails.
 */
abstract class UsageManager protected constructor(context: Context, private val httpClient: OkHttpClient, private val sendToFirebase: (UsageEvent) -> Unit = {}, private val logToServer: (Throwable, String) -> Unit) {
    private val usageCacheFile = File(context.filesDir, "usage-events.json")
    val bytesTransferred = AtomicLong()
    // toSerialized lets submit call onNext from several threads without breaking the subject's
    // emission contract.
    val eventBus = PublishSubject.create<UsageEvent>().toSerialized()
    // Computed once at construction from zone plus daylight-saving offsets in milliseconds; for
    // example, UTC+5:30 with no DST gives 19,800,000 / 60 / 1000 = 330.
    val utcOffsetMinutes: Int = Calendar.getInstance().run { (get(Calendar.ZONE_OFFSET) + get(Calendar.DST_OFFSET)) / 60 / 1000 }

    // The debounced copy of the same stream acts as the batch boundary, so events at 0, 400 and
    // 900 ms form one batch that closes at about 1900 ms.
    init {
        // Events are batched until no new event arrives for GROUPING_TIME milliseconds
        this.eventBus
                .buffer(eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS))
                .map(this::deflate)
                .subscribe { upload(it.first, it.second) }
    }

    private fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        // The payload is a single form field, data=, holding the URL-encoded serialization of the
        // whole list as UTF-8, compressed to match the deflate Content-Encoding header set in
        // upload.
        val bytes = "data=${urlEncodeQuietly(serialize(usageEvents))}".toByteArray(Charsets.UTF_8)
        return usageEvents to deflate(bytes)
    }

    // Returns an empty list when no cache file exists. If readValues throws, the delete is never
    // reached, so the file survives for a later attempt.
    private fun getAndEmptyCache(): List<UsageEvent> {
        var cachedValues: List<UsageEvent> = emptyList()
        if (usageCacheFile.exists()) {
            usageCacheFile.inputStream().use { inputStream ->
                cachedValues = readValues(inputStream).toList()
                usageCacheFile.delete()
            }
        }
        return cachedValues
    }

    abstract fun onUsageEventsSent(events: List<UsageEvent>)

    abstract fun serialize(usageEvent: Any): String

    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)

    abstract fun readValues(inputStream: InputStream): List<UsageEvent>

    abstract fun getProductType(): UsageEvent.ProductType

    abstract fun getVersion(): String

    open fun getVariant(): String? = null

    open fun getReferringCampaign(): String? = null

    open fun getActivatedVersion(): String? = null

    open fun getFromBriefing(): Boolean? = null

    open fun getContentGuideEdition(): String? = null

    open fun getAppMode(): String? = null

    open fun getSessionId(): String? = null

    open fun getNetwork(): String? = null

    open fun getNetworkOperatorName(): String? = null

    open fun getUdid(): String? = null

    open fun getRunningExperiments(): String? = null

    open fun isInDarkTheme(): Boolean = false

    // upload reads this for every request, so a subclass that does not override it fails on the
    // first upload.
    open val usageUrl: String
        get() = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")

    private fun getSimpleString(usageEvent: UsageEvent) = "${usageEvent.event_category}/${usageEvent.event_action}"

    private fun upload(usageEvents: List<UsageEvent>, bytes: ByteArray) {
        // A batch built from an empty or missing cache file stops here without a request.
        if (usageEvents.isEmpty()) return
        val request = Request.Builder()
                .url(usageUrl)
                .addHeader("Content-Encoding", "deflate")
                .post(body = bytes.toRequestBody(contentType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull()))
                .build()
        // enqueue is asynchronous, so these callbacks run on OkHttp's threads, not on the thread
        // that called upload.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The events are written to the cache before recycle so their contents are
                // serialized while still intact.
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }

            override fun onResponse(call: Call, response: Response) {
                // Any non-2xx response is cached like a network failure, and only a successful one
                // reaches onUsageEventsSent.
                if (!response.isSuccessful) {
                    addToCache(usageEvents)
                } else {
                    onUsageEventsSent(usageEvents)
                }
                val requestBody = response.request.body
                // contentLength returns -1 when the size is unknown, and that is clamped to 0 so
                // it never lowers the running total.
                val bytesSent = Math.max(0L, requestBody?.contentLength() ?: -1L)
                val responseBody = response.body
                val bytesReceived = Math.max(0L, responseBody?.contentLength() ?: -1L)
                bytesTransferred.addAndGet(bytesSent + bytesReceived)
                UsageEvent.recycle(usageEvents)
                response.body?.close()
            }
        })
    }

    // Synchronized so callbacks from several failed uploads do not interleave their lines in the
    // shared file.
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        try {
            // Opens in append mode and writes one serialized event per line, the layout readValues
            // is given when the cache is read back.
            java.io.FileOutputStream(usageCacheFile, true).use { outputStream ->
                usageEvents.forEach {
                    serialize(it, outputStream)
                    outputStream.write('\n'.toInt())
                }
            }
        } catch (e: IOException) {
            // When the write fails, the events are not kept, and only their count and
            // category/action pairs are logged.
            logToServer(e, "Missed ${usageEvents.size} events: ${usageEvents.map { getSimpleString(it) }}")
        }
    }

    // The cache read, deflate and upload all run on the IO scheduler, away from the caller's
    // thread.
    fun networkBecameAvailable() {
        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map {
                    getAndEmptyCache()
                }
                .map(this::deflate)
                .doOnNext { upload(it.first, it.second) }
                .subscribe(EditionChangedEvent())
    }

    open fun getUserId(): Long = 0L

    // Every event goes to the batching bus, and it is sent to Firebase only when the flag is set.
    fun submit(usageEvent: UsageEvent, shouldSendToFirebase: Boolean) {
        this.eventBus.onNext(usageEvent)
        if (shouldSendToFirebase) {
            sendToFirebase(usageEvent)
        }
    }

    companion object {
        private const val GROUPING_TIME = 1000L

        /**
         * The debug suffix wins over the flipster one; ("5.1", 1234, true, false) gives
         * "5.1-1234b" and ("5.1", 1234, true, true) gives "5.1-1234d".
         */
        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, isFlipsterBuild: Boolean, isDebugBuild: Boolean) =
                "${versionName}-${versionCode}${if (isDebugBuild) "d" else if (isFlipsterBuild) "b" else ""}"
    }
}
