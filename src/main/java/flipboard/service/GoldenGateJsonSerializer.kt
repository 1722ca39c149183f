package flipboard.service

import com.flipboard.goldengate.JsonSerializer
import json.JsonUtil

/** Lets the app's WebView JavaScript bridges (de)serialize through the app's own Gson setup. */
class GoldenGateJsonSerializer : JsonSerializer {
    override fun toJson(value: Any?): String = JsonUtil.toJson(value)

    override fun <T> fromJson(json: String?, type: Class<T>): T? = JsonUtil.fromJson(json, type)
}
