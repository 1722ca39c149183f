package app.ads2

import java.io.IOException
import okhttp3.Response
import okhttp3.Interceptor

/**
 * Rebuilds each request with its URL set again from the URL's string form.
 */
class UrlNormalizingInterceptor internal constructor() : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The request is rebuilt from this string. Method, headers and body carry over through
        // newBuilder, and only the URL is set again.
        val urlUnicode = request.url.toString()
        val normalizedRequest = request.newBuilder()
                .url(urlUnicode)
                .build()

        return chain.proceed(normalizedRequest)
    }
}
