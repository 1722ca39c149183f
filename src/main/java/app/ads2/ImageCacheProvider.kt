package app.ads2

import flipboard.service.FlipboardManager
import kotlin.math.max
import op.c_2
import settings.CacheSettingsFragment

internal object ImageCacheProvider : () -> c_2 {
    override fun invoke(): c_2 {
        val context = FlipboardManager.instance.context
        val cacheDir = DownloadCache.getCacheDir(context, "image-download-cache", true)
        val minimumDownloadCacheSizeInMB = 32
        val downloadCacheSizeInMB = max(minimumDownloadCacheSizeInMB, CacheSettingsFragment.getSettings().sizeMegabytes)
        val downloadCacheSizeInBytes = downloadCacheSizeInMB * 1024 * 1024
        return c_2(cacheDir, downloadCacheSizeInBytes.toLong())
    }
}
