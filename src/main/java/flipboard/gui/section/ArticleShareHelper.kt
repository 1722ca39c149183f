/*
 * Builds and opens a Custom Tab for a feed item, with a share button, share and comments menu
 * entries, and usage tracking. share() assembles a CustomTabsIntent whose buttons carry
 * PendingIntents from the private create helpers. It then submits an item-enter event and stores a
 * listener on the activity that reports time spent through logTimeSpent. Last, it passes the
 * intent, the item's AMP or source url and formatted share text to CustomTabUrl.open.
 * isCustomTabsEnabled separately reads a global preference switch, which is false when unset.
 */
package flipboard.gui.section

import app.usage.UsageEvents.createItemEvent
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.annotation.DrawableRes
import androidx.browser.customtabs.CustomTabsIntent
import app.android.util.PendingIntentFlags
import app.android.util.getColorCompat
import app.android.util.getDrawableOrThrow
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import app.res3.AnimResources
import app.res3.ColorIds
import app.res3.ColorRes2
import app.res3.StringRes
import sharing.ShareTextFormatter
import app.ads2.CustomTabUrl

/**
 * Holds no state of its own; the only state share() writes is the activity's
 * customTabsSessionListener.
 */
object ArticleShareHelper {
    /**
     * Renders a drawable into a new ARGB_8888 bitmap of its intrinsic size, because the Custom
     * Tabs builder takes icons as bitmaps. Bitmap.createBitmap needs a positive width and height,
     * so the drawable must report both.
     */
    private fun createIconBitmap(context: Context, @DrawableRes drawableId: Int): Bitmap {
        return context.getDrawableOrThrow(drawableId).let { drawable ->
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888).also { bitmap ->
                Canvas(bitmap).apply {
                    // Inside apply, width and height are the canvas's, which equal the bitmap's,
                    // so the drawable fills the whole bitmap. A drawable's bounds default to
                    // empty, so without this call nothing would be drawn.
                    drawable.setBounds(0, 0, width, height)
                    drawable.draw(this)
                }
            }
        }
    }

    /**
     * All three PendingIntents use request code 7777 with FLAG_CANCEL_CURRENT. Any matching
     * pending intent from an earlier item is cancelled and rebuilt, so stale extras are not
     * reused.
     */
    private fun createCommentsIntent(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String?, filter: UsageEvent.Filter?): PendingIntent {
        return PendingIntent.getActivity(
                activity.applicationContext,
                7777,
                CommentsActivity.newIntentWithFilter(activity, section, item, navFrom, false,filter),
                PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT, false)
        )
    }

    private fun createShareIntent(activity: FlipboardActivity, sourceUrl: String?): PendingIntent {
        return Intent(activity, ShareActivity::class.java).apply {
            putExtra(Intent.EXTRA_TEXT, sourceUrl)
            // These extras tell ShareActivity that the share started from the detail view inside a
            // custom tab.
            putExtra("flipboard.extra.navigating.from", "detail")
            putExtra("flipboard.extra.from.custom.tab", true)
        }.let {
            PendingIntent.getActivity(
                activity.applicationContext,
                7777,
                it,
                PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT, false)
        )
        }
    }

    /**
     * A null navFrom falls back to "detail"; share() always passes "detail" here.
     */
    private fun createIntentShareIntent(activity: FlipboardActivity, item: PostItem<FeedItem>, section: Section, navFrom: String?): PendingIntent {
        return PendingIntent.getActivity(
                activity.applicationContext,
                7777,
                IntentShareActivity.createIntent(activity, section, item, navFrom ?: "detail"),
                PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT, false)
        )
    }

    /**
     * Elapsed time is measured with elapsedRealtime, which is monotonic. For example, a start of
     * 10,000 ms and a current value of 25,500 ms give 15,500 ms. That value is posted as
     * SectionTimeSpent for the section and sent as time_spent on an item viewed event.
     */
    private fun logTimeSpent(startTime: Long, section: Section, item: PostItem<FeedItem>) {
        val timeSpent = SystemClock.elapsedRealtime() - startTime
        SectionViewTracker.registry.post(SectionTimeSpent(section.remoteId, timeSpent))
        val timeSpentEvent = createItemEvent(EventCategory.item, EventAction.viewed, section, item.legacyItem, null)
        timeSpentEvent.set(CommonEventData.time_spent, timeSpent)
        timeSpentEvent.submit()
    }

    /**
     * Opens the item through SectionItemOpener.openItem with the given section, position,
     * transition flag, shared element and navFrom.
     */
    private fun openAmpPage(item: PostItem<FeedItem>, section: Section, position: Int, activity: FlipboardActivity, useHiddenTransition: Boolean, sharedElement: View?, navFrom: String, context: Context?, uri: Uri) {
        SectionItemOpener.openItem(item, section, position, null, activity, useHiddenTransition, sharedElement, navFrom)
    }

    /**
     * Opens the item in a Chrome Custom Tab, preferring its AMP url over its source url.
     *
     * @param item          The item to open
     * @param section       The [Section] representing where the item was found
     * @param position      The index position at which the item was found in the Section
     * @param activity      the [FlipboardActivity] to be used as the context for the custom tab and its actions
     * @param navFrom       Where the user navigated from
     */
    fun share(
        item: PostItem<FeedItem>, section: Section, position: Int,
        activity: FlipboardActivity, useHiddenTransition: Boolean,
        sharedElement: View?, navFrom: String, filter: UsageEvent.Filter?
    ) {
        // The toolbar action button shares through IntentShareActivity with navFrom fixed to
        // "detail". The menu entries open ShareActivity with the source url, and comments with the
        // caller's navFrom and filter.
        val customTabIntent =
            CustomTabsIntent.Builder(activity.customTabsSession)
                .setToolbarColor(getColorCompat(activity, ColorRes2.custom_tab_primary))
                .apply {
                    // Custom enter and exit animations apply only when the device is not a phone;
                    // phones keep the default tab animations.
                    if (FlipboardManager.instance.isNotPhone) {
                        setStartAnimations(activity, AnimResources.custom_tab_first_enter, AnimResources.custom_tab_first_exit)
                        setExitAnimations(activity, AnimResources.custom_tab_second_enter, AnimResources.custom_tab_second_exit)
                    }
                }
                .setActionButton(
                    createIconBitmap(activity, ColorIds.share_icon),
                    activity.getString(StringRes.share_action),
                    createIntentShareIntent(activity, item, section, "detail")

                )
                .addMenuItem(
                    activity.getString(StringRes.share_activity_action),
                    createShareIntent(activity, item.sourceUrl)
                )
                .addMenuItem(
                    activity.getString(StringRes.comments_action),
                    createCommentsIntent(activity, section, item.legacyItem, navFrom, filter)
                )
                .setCloseButtonIcon(createIconBitmap(activity, ColorIds.close_icon))
                .setSecondaryToolbarColor(getColorCompat(activity, ColorRes2.custom_tab_secondary))
                .build()

        // Usage event for entering the item
        createItemEvent(
                EventCategory.item,
                EventAction.enter,
                section,
                item.legacyItem,
                null
        ).apply {
            set(UsageEvent.CommonEventData.target_id, item.legacyItem.topicSectionLink?.topicTag)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            // The filter is attached only when one was passed.
            filter?.let {
                set(UsageEvent.CommonEventData.filter, filter)
            }
        }.submit(true)

        // Timing starts just before the tab opens, so the logged time covers the tab session
        // rather than intent building.
        val startTime = SystemClock.elapsedRealtime()
        // The listener captures this call's startTime, section and item. A later share() call
        // replaces it, so only the latest opened item is timed.
        activity.customTabsSessionListener = { logTimeSpent(startTime, section, item) }

        // The tab loads the AMP url when the item has one, and the source url otherwise.
        CustomTabUrl.open(
                activity,
                customTabIntent,
                Uri.parse(item.ampUrl ?: item.sourceUrl),
                ShareTextFormatter.format(item),
                {
                    // The callback receives a context and uri and opens the item in-app through
                    // openAmpPage with this call's arguments.
                    context, uri -> openAmpPage(
                    item, section, position, activity,
                    useHiddenTransition, sharedElement, navFrom, context, uri
            )

                }
        )
    }

    /**
     * Defaults to false when the preference has never been set.
     */
    fun isCustomTabsEnabled(): Boolean {
        return GlobalPrefs.globalSharedPrefs.getBoolean("pref_key_use_chrome_custom_tabs", false)
    }
}
