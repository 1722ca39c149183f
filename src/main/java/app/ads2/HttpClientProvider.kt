/*
 * Derives an HTTP client from the sync manager's shared client, adding cache-control and
 * url-rewriting interceptors and the shared download cache.
 */
package app.ads2

import flipboard.service.FlipboardManager
import okhttp3.OkHttpClient

internal object HttpClientProvider : () -> OkHttpClient {
  override fun invoke(): OkHttpClient {
    return FlipboardManager.instance.syncManager.client
      .newBuilder()
      .apply {
        interceptors().add(CacheControlInterceptor())
        addInterceptor(RewriteUrlInterceptor())
        cache(DownloadCache.cache)
      }
      .build()
  }
}
