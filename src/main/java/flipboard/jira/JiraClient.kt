/*
 * Builds a fresh Retrofit JiraApi on each apiClient call, reading the base URL from the current
 * app settings at that moment, so a changed setting applies to the next client built. The section
 * snapshot client is created lazily, once, from the HTTP client factory.
 */
package flipboard.jira

import flipboard.service.AppSettings
import json.JsonUtil
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

/** Client for the Jira REST API at the base URL named by the app settings' JiraBaseURL; requests fail while none is set. */
class JiraClient(private val httpClient: () -> OkHttpClient) {

    val selectedSectionClient: SelectedSectionClient by lazy { SelectedSectionClient(httpClient()) }

    fun apiClient(): JiraApi {
        // A missing trailing slash is added because Retrofit requires base URLs to end in a slash;
        // for example, host/jira becomes host/jira/, so relative paths like rest/api/2/issue
        // resolve beneath it. A string that is not a valid http or https URL becomes null, just
        // like an unset one.
        val baseUrl = AppSettings.current().jiraBaseUrl
                ?.let { if (it.endsWith("/")) it else "$it/" }
                ?.toHttpUrlOrNull()
        val client = httpClient().newBuilder()
                .addInterceptor { chain ->
                    if (baseUrl == null) {
                        throw IOException("No Jira base URL is set in the app settings")
                    }
                    chain.proceed(chain.request())
                }
                .build()
        return Retrofit.Builder()
                .baseUrl(baseUrl ?: UNSET_BASE_URL.toHttpUrl())
                .client(client)
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(JsonUtil.mapper()))
                .build()
                .create(JiraApi::class.java)
    }

    companion object {
        private const val UNSET_BASE_URL = "https://jira.invalid/"
    }
}
