package app.ads2

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Rebuilds each request with its url set again from the url's string form, then proceeds with it.
 */
internal class RewriteUrlInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val urlStrong = request.url.toString()
    // Everything else in the request is carried over unchanged by newBuilder.
    val newRequest = request.newBuilder().url(urlStrong).build()
    return chain.proceed(newRequest)
  }
}
