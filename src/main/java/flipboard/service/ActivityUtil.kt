/*
 * Gathers process-wide helpers for the activities. These include request and byte counters, the
 * sets of activity item types and supported pagebox types, and resolution of activity items to
 * their targets. There is also a bounded memory of items added to sections, keyed by section and
 * item id, plus intents for feedback mail and for opening text. onItemAdded fills that memory and
 * getItem reads it back, and both lock the same map.
 */
package flipboard.service

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Patterns
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Item helpers shared by the activities: item resolution, recently added items, web request counters, help and feedback. */
object ActivityUtil {

    /**
     * The counters are atomic, so concurrent increments are added without losing updates.
     */
    @JvmField
    val imageRequestCount = AtomicInteger()

    @JvmField
    val imageBytes = AtomicLong()

    @JvmField
    val flipmagRequestCount = AtomicInteger()

    @JvmField
    val flipmagBytes = AtomicLong()

    @JvmField
    val otherRequestCount = AtomicInteger()

    @JvmField
    val otherBytes = AtomicLong()

    @JvmField
    val activityTypes: Set<String> = setOf("status", "post", "image", "video", "audio", "album")

    @JvmField
    val supportedPageboxTypes: Set<String> = setOf(
        SidebarGroup.RenderHints.PAGEBOX_LIST,
        SidebarGroup.RenderHints.PAGEBOX_GRID,
        SidebarGroup.RenderHints.PAGEBOX_CAROUSEL,
        SidebarGroup.RenderHints.PAGEBOX_CREATE_ACCOUNT,
        SidebarGroup.RenderHints.PAGEBOX_ADD_SERVICE,
        SidebarGroup.RenderHints.PAGEBOX_FIND_FRIENDS,
        SidebarGroup.RenderHints.PAGEBOX_COMPLETE_PROFILE
    )

    private const val MAX_REMEMBERED_ITEMS = 500

    /**
     * Access order (the third argument, true) makes the map least recently used: each put or get
     * moves the entry to the end. Once a put brings the size to 501, the entry at the front is
     * dropped, so at most 500 items are kept.
     */
    private val addedItems = object : LinkedHashMap<String, FeedItem>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FeedItem>): Boolean = size > MAX_REMEMBERED_ITEMS
    }

    @JvmStatic
    fun getTargetItem(item: FeedItem): FeedItem? = item.refersTo

    @JvmStatic
    fun resolveItem(item: FeedItem?): FeedItem? {
        if (item != null && item.isActivityItem) {
            // An activity item with no target falls back to itself, so a non-null item never
            // resolves to null.
            return getTargetItem(item) ?: item
        }
        return item
    }

    /**
     * Gives a one-element list holding the item's source URL, or null when the item or its URL is
     * null.
     */
    @JvmStatic
    fun adContextFor(item: FeedItem?): List<String>? = item?.sourceURL?.let { listOf(it) }

    @JvmStatic
    fun toFlipmagUrl(url: String?): String? {
        // Null, empty and whitespace-only URLs all give null.
        if (url.isNullOrBlank()) {
            return null
        }
        return if (url.startsWith("//")) "https:$url" else url
    }

    @JvmStatic
    fun onItemAdded(section: Section, item: FeedItem) {
        // Items without an id are not stored.
        val itemId = item.id ?: return
        // The lock is needed because even a get reorders this access-ordered map, so
        // unsynchronised use from several threads could corrupt it.
        synchronized(addedItems) {
            addedItems[key(section.remoteId, itemId)] = item
        }
    }

    @JvmStatic
    fun getItem(remoteId: String, itemId: String): FeedItem? = synchronized(addedItems) {
        addedItems[key(remoteId, itemId)]
    }

    @JvmStatic
    fun showFeedback(activity: Activity, navFrom: String) {
        val appName = activity.applicationInfo.loadLabel(activity.packageManager)
        val versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        val body = "App version: $versionName\nAndroid: ${Build.VERSION.RELEASE}\nDevice: ${Build.MANUFACTURER} ${Build.MODEL}\nFrom: $navFrom\n\n"
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle mail; no
        // recipient is filled in.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, "$appName feedback")
            .putExtra(Intent.EXTRA_TEXT, body)
        activity.startActivity(Intent.createChooser(intent, null))
    }

    @JvmStatic
    fun open(activity: Activity, value: String?) {
        if (value.isNullOrBlank()) {
            return
        }
        // Only text that matches the web URL pattern is tried as a link, and only when some
        // installed app can view it. Anything else, including a URL no app handles, falls through
        // to a dialog that shows the text.
        if (Patterns.WEB_URL.matcher(value).matches()) {
            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(value))
            if (viewIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(viewIntent)
                return
            }
        }
        AlertDialog.Builder(activity).setMessage(value).setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * Joins the section remote id and the item id with a slash; for example, remote id abc and
     * item id 42 give abc/42.
     */
    private fun key(remoteId: String, itemId: String) = "$remoteId/$itemId"
}
