/*
 * Fetches a section snapshot JSON from an absolute URL on the IO dispatcher and parses it. It
 * throws IOException when the HTTP status is not successful or when the body parses to nothing.
 */
package flipboard.jira

import flipboard.jira.model.SelectedSection
import json.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** Downloads a section snapshot (a [SelectedSection] JSON attachment) from a full URL. */
class SelectedSectionClient(private val httpClient: OkHttpClient) {

    suspend fun fetchSelectedSection(url: String): SelectedSection = withContext(Dispatchers.IO) {
        // use closes the response, and its body with it, whether parsing succeeds or throws.
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code} for $url")
            }
            JsonUtil.fromJson(response.body?.string(), SelectedSection::class.java)
                    ?: throw IOException("Empty section JSON at $url")
        }
    }
}
