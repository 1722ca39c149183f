/*
 * Opens a tapped feed item in the screen that matches its type. Posts that are not flipmag items
 * go to ArticleShareHelper when custom tabs are enabled. Everything else goes to dispatchItem,
 * which logs and unwraps native ads first and then opens a section, album detail, comments, the
 * video player or the item activity. The unwrapped Ad is passed down so later ad metrics can refer
 * to it. The tablet branch and startItemIntent both end in launchWithAnimation, which adds extras,
 * merges the item into the section when it is missing and starts the item activity. When in-app
 * link opening is enabled, LinkOpener can start the item intent later through its callback.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.NativeAdItem
import flipboard.model.PostItem
import flipboard.model.RoundupItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.AdManager
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents
import app.ads2.SocialHelper
import app.ads2.VideoActivityLauncher
import app.ads2.LinkOpener
import app.res3.AnimResources
import app.usage.UsageEvents

object SectionItemOpener {
    @JvmStatic
    @JvmOverloads
    fun openItem(
        item: ValidItem<FeedItem>,
        section: Section,
        pagesSinceLastAd: Int,
        positionInRoundUpCarousel: Int? = null,
        activity: FlipboardActivity,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        openSocialCard: Boolean = false,
        isItemPromoted: Boolean = false,
        filter: UsageEvent.Filter? = null,
    ) {
        // Flipmag posts fail this check, so they reach dispatchItem even when custom tabs are
        // enabled.
        if (item is PostItem &&
            !item.legacyItem.isFlipmagItem && ArticleShareHelper.isCustomTabsEnabled()
        ) {
            ArticleShareHelper.share(
                item,
                section,
                pagesSinceLastAd,
                activity,
                wasPreselected,
                viewToAnimateFrom,
                navFrom,
                filter,
            )
        } else {
            dispatchItem(
                item = item,
                section = section,
                pagesSinceLastAd = pagesSinceLastAd,
                positionInRoundUpCarousel = positionInRoundUpCarousel,
                activity = activity,
                wasPreselected = wasPreselected,
                viewToAnimateFrom = viewToAnimateFrom,
                navFrom = navFrom,
                isItemPromoted = isItemPromoted,
                openSocialCard = openSocialCard,
                filter = filter,
            )
        }
    }

    /**
     * Type checks run in order and the first match wins. The tablet branch excludes VideoItem
     * explicitly so videos still reach the video branch, and SectionCoverItem returns before any
     * opener. The checks test feedItem, while the openers take ids and legacyItem from item, the
     * value that was passed in.
     */
    private fun dispatchItem(
        item: ValidItem<FeedItem>,
        section: Section,
        pagesSinceLastAd: Int,
        positionInRoundUpCarousel: Int?,
        activity: FlipboardActivity,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        isItemPromoted: Boolean,
        openSocialCard: Boolean,
        filter: UsageEvent.Filter?,
    ) {
        // Starts as the tapped item and is replaced by the wrapped content when it is a native ad.
        // That way the checks below test the content's type, not the wrapper's.
        var feedItem: ValidItem<*> = item
        // Stays null unless a native ad was unwrapped. launchWithAnimation uses it when logging
        // image tap-to-expand metrics.
        var ad: Ad? = null
        if (feedItem is NativeAdItem<*, *> && feedItem.flintAd is Ad) {
            val log = feedItem.flintAd as Ad
            // The click is logged before the deeplink check, so deeplink ads are counted even
            // though nothing else runs for them.
            AdManager.logAdClick(feedItem.clickValue, feedItem.clickTrackingUrls, log, false)
            // Deeplink ads open their sourceUrl with ACTION_VIEW and stop here, without opening
            // any section or item screen.
            if (log.deeplink_clicks) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(feedItem.sourceUrl)))
                return
            }
            feedItem = feedItem.item
            ad = log
        }
        // Tapping a cover item does nothing.
        if (feedItem is SectionCoverItem) {
            return
        } else if (feedItem is SectionLinkItem) {
            // A navFrom of "layout" is sent as "section_item" for section links, and any other
            // value passes through unchanged. The unwrapped ad, if any, is recorded on the target
            // section through the launcher's factory.
            SectionLauncher.fromValidSectionLink(feedItem.sectionLink, ad, section).open(
                activity,
                if ("layout" == navFrom) "section_item" else navFrom,
                section.remoteId,
                feedItem.id,
                false,
                filter,
                null,
            )
        } else if (feedItem is AlbumItem) {
            SocialHelper.openItemDetail(
                item.legacyItem,
                activity,
                "item-album",
            )
        } else if (feedItem is StatusItem) {
            // Status items open straight into comments, tagged "layout_item", rather than an item
            // page.
            SocialHelper.openComments(
                item.legacyItem,
                section,
                activity,
                "layout_item",
                false,
                filter,
            )
        } else if (FlipboardManager.instance.isTabletDevice() && feedItem !is VideoItem) {
            // On tablets, every remaining non-video item opens here with comments off (false).
            // This skips both the roundup logging and the link-button preference handled in the
            // final branch.
            val i = ActivityIntents.createItemIntent(
                activity,
                item.id,
                section.remoteId,
                false,
                navFrom,
                openSocialCard,
                filter,
            )
            launchWithAnimation(
                intent = i,
                item = item,
                ad = ad,
                section = section,
                pagesSinceLastAd = pagesSinceLastAd,
                positionInRoundUpCarousel = positionInRoundUpCarousel,
                activity = activity,
                viewToAnimateFrom = viewToAnimateFrom,
                isItemPromoted = isItemPromoted,
            )
        } else if (feedItem is VideoItem) {
            // The player gets the current section as owner. The more-stories section id becomes
            // the backstack only when the link and its remoteId exist and the current section's
            // meta does not set videoIcon; otherwise null is passed.
            val ownedSectionId = section.remoteId
            var sectionIdBackstack: String? = null
            val moreStories = item.moreStoriesSectionLink
            if (moreStories != null) {
                moreStories.remoteId?.let {
                    if (!section.meta.videoIcon) {
                        sectionIdBackstack = it
                    }
                }
            }
            val vItem = item.legacyItem
            VideoActivityLauncher.launch(
                activity,
                ownedSectionId,
                sectionIdBackstack,
                vItem.idString,
                item.legacyItem,
                vItem.videoUrl,
                navFrom,
                true,
                false,
                filter = filter,
            )
        } else {
            // Roundup entry is logged before the open decision, so it fires whether LinkOpener or
            // the item intent ends up handling the tap.
            if (feedItem is RoundupItem) {
                UsageEvents.storyRoundupEnter(section, item.legacyItem, 0)
            }
            // Used only for its sync manager's Wi-Fi state.
            val settings = FlipboardManager.instance
            // LinkOpener is used when openLayoutLinksInButton is on and either the Wi-Fi-only
            // setting is off or the device is on Wi-Fi. Example: button on, Wi-Fi-only on, device
            // on cellular, so startItemIntent is called directly.
            if (AppSettings.requireSettings().openLayoutLinksInButton &&
                (
                    !AppSettings.requireSettings().openLayoutLinksInButtonOnWifiOnly ||
                        settings.syncManager.isWifi
                    )
            ) {
                // The trailing lambda starts the item intent when LinkOpener invokes it. It passes
                // null as filter, whereas the direct call below forwards filter.
                LinkOpener.open(
                    item.legacyItem.sourceURL,
                    activity,
                    section,
                    item.legacyItem,
                    navFrom,
                    true,
                    item.isInGroup || item.legacyItem.parentGroup != null,
                    section.isMagazine(),
                    section.isBundle(),
                    openSocialCard,
                    filter,
                ) {
                    startItemIntent(
                        activity,
                        section,
                        item,
                        ad,
                        pagesSinceLastAd,
                        positionInRoundUpCarousel,
                        wasPreselected,
                        viewToAnimateFrom,
                        navFrom,
                        openSocialCard,
                        isItemPromoted,
                        null,
                    )
                }
            } else {
                startItemIntent(
                    activity,
                    section,
                    item,
                    ad,
                    pagesSinceLastAd,
                    positionInRoundUpCarousel,
                    wasPreselected,
                    viewToAnimateFrom,
                    navFrom,
                    openSocialCard,
                    isItemPromoted,
                    filter,
                )
            }
        }
    }

    /**
     * Builds the item intent, letting ActivityIntents.shouldShowComments decide the comments flag
     * (the tablet branch passes false instead), then hands off to launchWithAnimation.
     */
    private fun startItemIntent(
        flipboardActivity: FlipboardActivity,
        section: Section,
        item: ValidItem<FeedItem>,
        ad: Ad?,
        pagesSinceLastAd: Int,
        positionInRoundUpCarousel: Int?,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        openSocialCard: Boolean,
        isItemPromoted: Boolean,
        filter: UsageEvent.Filter?,
    ) {
        val intent =
            ActivityIntents.createItemIntent(
                flipboardActivity,
                item.id,
                section.remoteId,
                ActivityIntents.shouldShowComments(
                    flipboardActivity,
                    item.legacyItem,
                ),
                navFrom,
                openSocialCard,
                filter,
            )
        // Only preselected items copy the source activity's launchedByFlipboard value and set
        // opened_from_seneca; otherwise neither extra is added.
        if (wasPreselected) {
            intent.putExtra(
                "launched_by_flipboard_activity",
                flipboardActivity.launchedByFlipboard,
            )
            intent.putExtra("opened_from_seneca", true)
        }
        launchWithAnimation(
            intent = intent,
            item = item,
            ad = ad,
            section = section,
            pagesSinceLastAd = pagesSinceLastAd,
            positionInRoundUpCarousel = positionInRoundUpCarousel,
            activity = flipboardActivity,
            viewToAnimateFrom = viewToAnimateFrom,
            isItemPromoted = isItemPromoted,
        )
    }

    /**
     * Final step shared by the tablet branch and startItemIntent. It adds paging and promotion
     * extras, makes sure the section holds the item, then starts the item activity with the same
     * fixed code in both branches below.
     */
    private fun launchWithAnimation(
        intent: Intent,
        item: ValidItem<FeedItem>,
        ad: Ad?,
        section: Section,
        pagesSinceLastAd: Int,
        positionInRoundUpCarousel: Int?,
        activity: FlipboardActivity,
        viewToAnimateFrom: View?,
        isItemPromoted: Boolean,
    ) {
        intent.putExtra("pages_since_last_ad", pagesSinceLastAd)
        intent.putExtra("extra_item_promoted", isItemPromoted)
        // The carousel position extra is added only when a position is known; otherwise the intent
        // has no such extra.
        if (positionInRoundUpCarousel != null) {
            intent.putExtra("position_in_round_up_item_carousel", positionInRoundUpCarousel)
        }
        // The item is merged when findItem misses, so the section holds the item whose id was put
        // into the intent.
        if (section.findItem(item.id) == null) {
            section.mergeItems(listOf(item.legacyItem))
        }
        // The scale-up animation grows from the tapped view's full bounds, from 0,0 to its width
        // and height. It is used only on a tablet with a non-null view; any other case takes the
        // plain start below.
        if (FlipboardManager.instance.isTabletDevice() && viewToAnimateFrom != null) {
            val bundle =
                ActivityOptions.makeScaleUpAnimation(
                        viewToAnimateFrom,
                        0,
                        0,
                        viewToAnimateFrom.width,
                        viewToAnimateFrom.height,
                    )
                    .toBundle()
            ActivityIntents.startItemActivityWithOptions(
                activity,
                item.legacyItem,
                section,
                intent,
                20034,
                bundle,
            )
        } else {
            ActivityIntents.startItemActivity(
                activity,
                item.legacyItem,
                section,
                intent,
                20034,
            )
            // Only image items override the transition, right after starting the activity. If
            // their ad metrics carry a tapToExpand value, it is logged with the unwrapped ad,
            // which may be null.
            if (item is ImageItem) {
                activity.overridePendingTransition(AnimResources.itemEnterAnimation, 0)
                item.adMetricValues?.let { values ->
                    values.tapToExpand?.let {
                        AdManager.logBasicAdMetric(
                            it,
                            ad,
                            true,
                            false,
                        )
                    }
                }
            }
        }
    }
}
