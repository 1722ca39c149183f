package app.ads2

import flipboard.service.FlipboardManager
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/** Serves requests from the cache only while the network may not be used. */
internal class CacheControlInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    if (FlipboardManager.instance.syncManager.isEnabledForNetwork) {
      return chain.proceed(request)
    }
    return chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build())
  }
}
