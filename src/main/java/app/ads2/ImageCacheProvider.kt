/*
 * Creates the OkHttp Cache for the image download directory, sized from the cache setting but
 * never below 32 MB.
 */
package app.ads2

import flipboard.service.FlipboardManager
import kotlin.math.max
import okhttp3.Cache
import settings.CacheSettingsFragment

internal object ImageCacheProvider : () -> Cache {
    override fun invoke(): Cache {
        val context = FlipboardManager.instance.context
        val cacheDir = with(DownloadCache) { context.getCacheDir("image-download-cache", true) }
        val minimumDownloadCacheSizeInMB = 32
        val downloadCacheSizeInMB = max(minimumDownloadCacheSizeInMB, CacheSettingsFragment.cacheSize.sizeMegabytes)
        // Example: a 100 MB setting gives 104857600 bytes, and a 16 MB setting is raised to 32,
        // giving 33554432. The product is an Int, so it stays exact only below 2048 MB.
        val downloadCacheSizeInBytes = downloadCacheSizeInMB * 1024 * 1024
        return Cache(cacheDir, downloadCacheSizeInBytes.toLong())
    }
}
