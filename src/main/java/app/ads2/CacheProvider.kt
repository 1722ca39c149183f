/*
 * Builds a 32 MiB OkHttp disk cache under download-cache, scheduling removal of the unused storage
 * location.
 */
package app.ads2

import flipboard.service.FlipboardManager
import okhttp3.Cache

internal object CacheProvider : () -> Cache {

  override fun invoke(): Cache {
    val context = FlipboardManager.instance.context
    val dir = with(DownloadCache) { context.getCacheDir("download-cache", true) }
    return Cache(dir, 32L * 1024 * 1024)
  }
}
