/*
 * Builds, on the first getCache call, one object cache backed by a "user-data-cache" directory
 * under the app files directory, shared by every caller.
 */
@file:JvmName("UserDataCacheProvider")

package flipboard.io

import cache.DiskCache
import cache.ObjectCache
import flipboard.service.FlipboardManager
import java.io.File
import cache.JsonCodec as c_2

private val cacheLazy = lazy {
    File(FlipboardManager.instance.context.filesDir, "user-data-cache").let {
        it.mkdir()
        ObjectCache(
            DiskCache(it,
                c_2()
            )
        )
    }
}

fun getCache() = cacheLazy.value
