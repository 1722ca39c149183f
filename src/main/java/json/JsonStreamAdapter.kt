package json

/** Turns [JsonStream]s into collections and writes objects as JSON. */
object JsonStreamAdapter {
    @JvmStatic
    fun <T> toList(stream: JsonStream<T>): List<T> = stream.use { it.asSequence().toList() }

    @JvmStatic
    fun <T> toIterable(stream: JsonStream<T>): Iterable<T> = toList(stream)

    @JvmStatic
    fun toJson(obj: Any?): String = JsonUtil.toJson(obj)

    @JvmStatic
    fun toJsonString(obj: Any?): String? = obj?.let { JsonUtil.toJson(it) }
}
