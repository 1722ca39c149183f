/*
 * Adapts the shared UsageManager to this app. It takes the upload URL from the current config and
 * serializes events through JsonUtil. It also supplies product, version, device id, user id and
 * network from FlipboardManager. Stored events are read back line by line, one JSON object per
 * line.
 */
package flipboard.service

import android.content.Context
import app.ads2.logToServer
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import java.io.InputStream
import java.io.OutputStream
import json.JsonUtil
import okhttp3.OkHttpClient

/** The app's [UsageManager]: events go as JSON to the config's usage host, with the app version, the user's ids and the network type. */
class FlipboardUsageManager(
    context: Context,
    httpClient: OkHttpClient,
    private val manager: FlipboardManager
) : UsageManager(context, httpClient, logToServer = { throwable, message -> logToServer(throwable, message) }) {

    // Read on every access, so a newly loaded config changes the host for later uploads.
    override val usageUrl: String
        get() = AppSettings.getSetting().UsageV2Host

    override fun onUsageEventsSent(events: List<UsageEvent>) {
        manager.log.info("sent %d usage events", events.size)
    }

    override fun serialize(usageEvent: Any): String = JsonUtil.toJson(usageEvent)

    // Writes the JSON as UTF-8 with no separator after it.
    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        outputStream.write(serialize(usageEvent).toByteArray(Charsets.UTF_8))
    }

    // Blank lines are skipped, and lines that parse to null are dropped.
    override fun readValues(inputStream: InputStream): List<UsageEvent> =
        inputStream.bufferedReader(Charsets.UTF_8).readLines()
            .filter { it.isNotBlank() }
            .mapNotNull { JsonUtil.fromJson(it, UsageEvent::class.java) }

    // Boxer builds report as briefing_plus, all others as android.
    override fun getProductType(): UsageEvent.ProductType =
        if (manager.isBoxer) UsageEvent.ProductType.briefing_plus else UsageEvent.ProductType.android

    override fun getVersion(): String = constructAppVersionString(manager.versionName, manager.versionCode, false, false)

    override fun getUdid(): String? = manager.udid

    // A uid that is not a whole number is reported as 0.
    override fun getUserId(): Long = manager.user.uid.toLongOrNull() ?: 0L

    override fun getNetwork(): String? = manager.networkManager.networkType
}
