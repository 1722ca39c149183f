/*
 * Tracks whether the network may be used and whether it is wifi, and owns the shared OkHttpClient
 * plus helpers for request headers, job ids and decoding response bodies. A broadcast receiver
 * registered in init reads the connectivity service on each connectivity change and passes the
 * result to updateState. updateState stores the enabled, foreground and wifi flags and posts an
 * Online or Offline event on stateSubject when any of them changes. The mobile data mode is loaded
 * from shared preferences at construction and saved back by setMobileDataMode, which also posts an
 * event. The derived properties read these flags plus the mode, and the many short members near
 * the end forward to them.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import app.android.util.ForegroundTracker
import app.android.util.isMainThread
import events.EventBus
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import java.io.InputStream
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Constructing an instance registers a receiver on the given context, so each instance listens for
 * connectivity changes; pingInterval is taken in seconds.
 */
class ConnectionManager(
    private val sharedPrefs: SharedPreferences,
    private val logger: (String) -> Unit,
    interceptors: List<Interceptor>,
    networkInterceptors: List<Interceptor>,
    context: Context,
    pingInterval: Long
) {

    /**
     * Starts true before any broadcast arrives, and stays true when the connectivity service
     * cannot be read.
     */
    var isEnabled: Boolean = true
        private set
    val isForegroundAllowed: Boolean
        get() = foreground
    private var wifi: Boolean = false
    private var foreground = !ForegroundTracker.isVisible
    var isMetered = false
    var mobileDataMode: String? = null
        private set

    /** When videos (and other media) may load on mobile data: the mobile data mode the video autoplay setting edits */
    var videoAutoplay: String?
        get() = mobileDataMode
        set(value) = setMobileDataMode(value)
    val isForeground: Boolean
        get() = foreground
    val isWifi: Boolean
        get() = if (isEnabled) wifi else false
    val isEnabledForNetwork: Boolean
        get() = if (!isEnabled) false else wifi || mobileDataMode != "disabled"
    val isCacheOnly: Boolean
        get() = if (!isEnabledForNetwork) false else !isForeground
    /**
     * Example: mode "ondemand" gives true on mobile and false on wifi; a disabled network never
     * counts as wifi, so then the mode alone decides.
     */
    val isOnDemand: Boolean
        get() = if (isWifi) false else mobileDataMode == "ondemand" || mobileDataMode == "disabled"
    val isOnDemandVideoOnly: Boolean
        get() = if (isWifi) false else mobileDataMode == "ondemand_video_only"
    val networkType: String
        get() = if (!isEnabledForNetwork) "none" else if (isWifi) "wifi" else "mobile"

    fun newRequestBuilder(): Request.Builder {
        val requestBuilder = Request.Builder()
        // Asks only for the two encodings that openResponseStream can decode; any other
        // Content-Encoding makes it throw.
        requestBuilder.header("Accept-Encoding", "gzip, deflate")
        return requestBuilder
    }

    /**
     * Receives events from updateState and setMobileDataMode; observeState and events expose it.
     */
    private val stateSubject = EventBus<SealedBase>()

    /**
     * Built once, with the given interceptors in the order passed; every client getter below
     * returns this same instance.
     */
    val client: OkHttpClient = OkHttpClient.Builder().apply {
        cookieJar(FlipboardCookieJar())
        interceptors().addAll(interceptors)
        networkInterceptors().addAll(networkInterceptors)
        pingInterval(pingInterval, TimeUnit.SECONDS)
    }.build()

    fun observeState(): Observable<SealedBase> {
        return stateSubject.events()
    }

    init {
        // stateSubject is declared above this block, so it already exists when setMobileDataMode
        // posts; a missing preference falls back to "enabled".
        setMobileDataMode(sharedPrefs.getString("mobile_data", "enabled"))
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts with any other action are ignored.
                if (intent.action != "android.net.conn.CONNECTIVITY_CHANGE") {
                    return
                }
                // If the service lookup throws, the else branch below treats the network as
                // enabled but not wifi.
                var connectivityManager: ConnectivityManager? = null
                try {
                    connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                } catch (e: Exception) {
                }
                if (connectivityManager != null) {
                    // Stored on every broadcast, but a change in metering alone posts no event
                    // because updateState does not see it.
                    isMetered = connectivityManager.isActiveNetworkMetered
                    val networkInfo = connectivityManager.activeNetworkInfo
                    var isNetworkWifi = false
                    // Only network type 1 counts as wifi; no active network means disabled.
                    if (networkInfo != null && networkInfo.type == 1) {
                        isNetworkWifi = true
                    }
                    // The current foreground flag is passed back unchanged, so broadcasts only
                    // change the enabled and wifi flags.
                    updateState(networkInfo != null, isForegroundAllowed, isNetworkWifi)
                } else {
                    updateState(true, isForegroundAllowed, false)
                }
            }
        }, IntentFilter().apply { addAction(ConnectivityManager.CONNECTIVITY_ACTION) })
    }

    private val random = Random()
    private val jobIdChars = "abcdefghijklmnopqrstuvwxyz0123456789"

    @Synchronized
    fun newJobId(): String = StringBuilder(10).apply {
        append("a-")
        repeat(8) {
            append(jobIdChars[random.nextInt(jobIdChars.length)])
        }
    }.toString()

    /**
     * A null response or a missing header gives null.
     */
    fun getFlJobId(response: Response?): String? = response?.header("FL-JOB-ID")

    @Throws(IOException::class)
    fun openResponseStream(response: Response?): InputStream {
        // On the main thread this only prints a stack trace; the stream is still opened.
        if (isMainThread()) {
            java.io.IOException("warning: opening connection on UI thread").printStackTrace()
        }
        if (response == null) {
            throw java.io.IOException("null response")
        }
        val body = response.body ?: throw java.io.IOException("null response entity")
        logger("request input ${response.request.url}")
        var inputStream = body.byteStream()
        // Without the header the raw body stream is returned; gzip and deflate match ignoring
        // case, so "GZIP" is decoded too, and any other value throws. The caller must close the
        // returned stream.
        when (val contentEncoding = response.header("Content-Encoding")) {
            null -> return inputStream
            else -> {
                if (contentEncoding.equals("gzip", true)) {
                    return GZIPInputStream(inputStream)
                } else if (contentEncoding.equals("deflate", true)) {
                    return InflaterInputStream(inputStream)
                } else {
                    throw java.io.IOException("unknown content encoding: $contentEncoding")
                }
            }
        }
    }

    @Synchronized
    fun updateState(newEnabled: Boolean, newForeground: Boolean, newWifi: Boolean) {
        // Posts only when at least one flag changes, so repeated identical broadcasts stay quiet;
        // the event is chosen after all three fields are written.
        if (isEnabled != newEnabled || foreground != newForeground || wifi != newWifi) {
            isEnabled = newEnabled
            foreground = newForeground
            wifi = newWifi
            if (isCacheOnly) {
                stateSubject.post(Online(isWifi))
            } else {
                stateSubject.post(Offline())
            }
        }
    }

    fun refreshState() {
        // Keeps the enabled and wifi flags and sets the foreground flag to true; resetState below
        // sets it to false.
        updateState(isEnabled, true, wifi)
    }

    fun resetState() {
        updateState(isEnabled, false, wifi)
    }

    /** Whether the network may be used now: available, allowed by the mobile data setting and not paused. */
    fun isConnected(): Boolean = isCacheOnly

    fun isPaused(): Boolean = foreground

    fun pause() = refreshState()

    fun resume() = resetState()

    /** Whether the user asked to use mobile data only on demand. */
    fun isRestricted(): Boolean = isOnDemand

    fun getHttpClient(): OkHttpClient = client

    @get:JvmName("httpClientValue")
    val httpClient: OkHttpClient
        get() = client

    fun httpClient(): OkHttpClient = client

    @get:JvmName("isConnectedValue")
    val isConnected: Boolean
        get() = isConnected()

    @get:JvmName("isOnlineValue")
    val isOnline: Boolean
        get() = isConnected()

    fun isOnline(): Boolean = isConnected()

    fun isSyncEnabled(): Boolean = isConnected()

    /** Whether the device has a network connection at all, whatever the app's settings. */
    @get:JvmName("isNetworkAvailableValue")
    val isNetworkAvailable: Boolean
        get() = isEnabled

    fun isNetworkAvailable(): Boolean = isEnabled

    fun isConnectedToWifi(): Boolean = isWifi

    /**
     * True whenever a network is active and it is not wifi, whatever the mobile data mode.
     */
    val isMobile: Boolean
        get() = isEnabled && !isWifi

    val isOnMetered: Boolean
        get() = isMetered

    /** Whether background updates should be rare: the connection is metered or the user limits mobile data. */
    fun prefersInfrequentUpdates(): Boolean = isMetered || isOnDemand

    fun shouldLoadOnDemand(): Boolean = isOnDemand

    val connectionType: String
        get() = networkType

    fun connectionType(): String = networkType

    fun getStatus(): String = networkType

    val mode: String?
        get() = mobileDataMode

    /**
     * Each call creates a new id; nothing is cached.
     */
    fun getJobId(): String = newJobId()

    fun jobId(): String = newJobId()

    fun events(): Observable<SealedBase> = observeState()

    fun trackRequest(url: String) = logWebRequest(url)

    @Throws(IOException::class)
    fun getResponseBody(response: Response?): InputStream = openResponseStream(response)

    fun setMobileDataMode(mode: String?) {
        // Setting the current mode again returns early, with no preference write and no event.
        if (mobileDataMode == mode) {
            return
        }
        mobileDataMode = mode
        // Removing the key means the next construction falls back to "enabled".
        if (mobileDataMode == null) {
            sharedPrefs.edit().remove("mobile_data").apply()
        } else {
            sharedPrefs.edit().putString("mobile_data", mode).apply()
        }
        // Posts even if the derived state is unchanged, unlike updateState.
        if (isCacheOnly) {
            stateSubject.post(Online(isWifi))
        } else {
            stateSubject.post(Offline())
        }
    }

    fun logWebRequest(url: String) {
        // Requests to the beacon prefix are not logged; every other URL goes to the logger.
        if (url.startsWith("https://beacon.example/")) {
            return
        }
        logger("web request: $url")
    }
}
