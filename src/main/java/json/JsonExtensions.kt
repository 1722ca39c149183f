package json

/** This object written as JSON, or `null` when it is null */
fun Any?.toJson(): String? = this?.let { JsonUtil.toJson(it) }
