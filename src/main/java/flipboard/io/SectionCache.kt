/*
 * Stores each section's feed items, sidebar groups and metadata on disk in three JSON disk caches
 * under the app cache directory, each keyed by the section's remoteId. Save methods write from a
 * Section, load and observe methods read back and give empty lists when data is missing, and the
 * clear methods drop entries from all three caches together. The caches are created lazily on
 * first access, so the app context must be available by then. The observe methods wrap the reads
 * in Observables that subscribe on the IO scheduler.
 */
package flipboard.io

import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import app.android.util.traceSection
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.AppSettings.getSetting as getAppConfig
import cache.DiskCache
import java.io.File
import cache.JsonCodec
import serialization.TypeDescriptor
import io.reactivex.rxjava3.core.Observable

object SectionCache {

    /**
     * Tracing errors are swallowed, so tracing never breaks a cache operation.
     */
    private fun logTrace(str: String) {
        try {
            traceSection(str)
        } catch (ignore: Exception) {
        }
    }

    @JvmStatic
    fun clearSection(section: Section?) {
        logTrace("ItemCache:clear")
        if (section != null) {
            itemCache.remove(section.remoteId)
            sidebarCache.remove(section.remoteId)
            metaCache.remove(section.remoteId)
        }
    }

    @JvmStatic
    fun clearAll() {
        itemCache.clear()
        sidebarCache.clear()
        metaCache.clear()
    }

    @JvmStatic
    fun loadItems(section: Section?): List<FeedItem> {
        // A null section gives a new empty list without touching the disk.
        return if (section == null) ArrayList() else readItemsFromDisk2(section.remoteId)
    }

    @JvmStatic
    fun readItemsFromDisk2(sectionId: String?): List<FeedItem> {
        logTrace("ItemCache:readItemsFromDisk")
        val listType = object : TypeDescriptor<ArrayList<FeedItem>>() {}.getType()
        // A null id, or a load that returns null, gives an empty list.
        return (if (sectionId != null) itemCache.loadOfType(sectionId, listType) as List<FeedItem>? else null)
            ?: emptyList()
    }

    @JvmStatic
    fun observeItems(section: Section): Observable<List<FeedItem>> {
        // The disk read runs on the IO scheduler; unlike observeSidebar, results are not moved to
        // the main thread.
        return Observable.just(section).subscribeOnIo().map { loadItems(it) }
    }

    fun getMeta(section: Section): Section.Meta? {
        return metaCache.load(section.remoteId, Section.Meta::class.java)
    }

    @JvmStatic
    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        return Observable.just(section.remoteId).map { this.readSidebarFromDisk(it) }.subscribeOnIo()
            .observeOnMainThread()
    }

    private fun readSidebarFromDisk(str: String?): List<SidebarGroup> {
        return (sidebarCache.loadOfType(
            str,
            object : TypeDescriptor<ArrayList<SidebarGroup>>() {}.getType()
        ) as List<SidebarGroup>?) ?: emptyList()
    }

    @JvmStatic
    fun saveItemsToDisk(section: Section?, limitItems: Boolean) {
        logTrace("ItemCache:saveItemsToDisk")
        // Null or empty sections are not saved, so the cached list stays as it was instead of
        // being overwritten with an empty one.
        if (section != null && !section.getItems().isEmpty()) {
            val maxSavedItemCount = getAppConfig().maxSavedItemCount
            var items = section.getItems()
            if (limitItems) {
                var itemCount = 0
                val limitedItems = ArrayList<FeedItem>()
                val it = items.iterator()
                while (it.hasNext()) {
                    val feedItem = it.next()
                    // A group counts as the number of items it contains
                    itemCount += if (feedItem.isGroup) {
                        // A group whose items are null counts as one.
                        feedItem.items?.size ?: 1
                    } else 1
                    // Stops at the first item that goes over the limit, even if later items would
                    // fit: with a limit of 10, three single items and then a group of 8 reach 11,
                    // so only the three are saved.
                    if (itemCount > maxSavedItemCount) break
                    limitedItems.add(feedItem)
                }
                items = limitedItems
            }
            itemCache.save(section.remoteId, items)
        }
    }

    @JvmStatic
    fun saveMetaToDisk(section: Section?) {
        logTrace("ItemCache:saveMetaToDisk")
        // Saves the section's meta as it is, keyed by remoteId.
        section?.let { metaCache.save(it.remoteId, section.meta) }
    }

    @JvmStatic
    fun saveSidebarToDisk(section: Section?) {
        logTrace("ItemCache:saveSidebarToDisk")
        section?.let { sidebarCache.save(it.remoteId, section.sidebarGroups) }
    }

    /**
     * Built on first access; mkdir creates the folder if needed, and its result is not checked.
     */
    private val itemCache: DiskCache by lazy {
        val cacheDir = File(FlipboardManager.getInstance().context.cacheDir, "item-cache")
        cacheDir.mkdir()
        DiskCache(cacheDir, JsonCodec())
    }

    private val sidebarCache: DiskCache by lazy {
        val cacheDir = File(FlipboardManager.getInstance().context.cacheDir, "sidebar-cache")
        cacheDir.mkdir()
        DiskCache(cacheDir, JsonCodec())
    }

    private val metaCache: DiskCache by lazy {
        val cacheDir = File(FlipboardManager.getInstance().context.cacheDir, "meta-cache")
        cacheDir.mkdir()
        DiskCache(cacheDir, JsonCodec())
    }

}
