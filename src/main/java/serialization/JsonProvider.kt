package serialization

import kotlinx.serialization.json.Json

/** The kotlinx.serialization [Json] setup shared by the app: unknown keys (such as Branch's own "+"/"~" fields) are skipped. */
object JsonProvider {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    @JvmStatic
    fun getJson(): Json = json
}
