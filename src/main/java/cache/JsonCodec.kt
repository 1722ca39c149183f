package cache

import java.lang.reflect.Type
import json.JsonUtil

/** Stores [DiskCache] entries as JSON, through the app's Gson setup. */
class JsonCodec : DiskCache.Codec {
    override fun encode(value: Any): ByteArray = JsonUtil.toJson(value).toByteArray(Charsets.UTF_8)

    override fun decode(bytes: ByteArray, type: Type): Any? = JsonUtil.getGson().fromJson<Any>(String(bytes, Charsets.UTF_8), type)
}
