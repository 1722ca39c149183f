/*
 * Builds analytics usage events from feed items, sections, ads and widget taps, and either returns
 * them or submits them. Item events start in createItemEvent, which sets the shared item,
 * magazine, ad and paywall fields; itemEnter, itemViewed, trackPlayback and trackQuartiles then
 * add their own fields on top. Ad events start in buildAdEvent, and section-level fields are
 * gathered by createSectionEvent. The current user, the referrer and the analytics clients are all
 * read from the FlipboardManager singleton. trackAdInventory and trackAdPlacement do their work
 * off the calling thread, so their events are submitted later rather than before the call returns.
 */
package app.usage

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.collection.ArrayMap

import app.android.util.MessageFormatter
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo

import app.ads2.DfpAdHelper
import app.ads2.CrashReporter as ErrorReporter
import app.ads2.SocialFollowChecks
import app.ads2.SectionUtils

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.AdHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Account
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.DisplayStyle
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.Filter
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.toolbox.usage.UsageEvent.PrerollReason
import flipboard.toolbox.usage.UsageEvent.QuartileEventData
import flipboard.toolbox.usage.UsageEvent.SourceData

/** Helper methods for building common usage events.  */
object UsageEvents {
    /**
     * Builds the base event shared by ad clicks and inventory events from the ad's identifiers. It
     * does not submit the event; the caller adds any further fields and then submits it.
     */
    private fun buildAdEvent(action: EventAction, ad: Ad): UsageEvent {
        val event = UsageEvent.create(action, EventCategory.ad)
        // A non-null flint_ad_id marks the event as type flint and adds the order id. Any other ad
        // is typed gam and gets no order_id.
        if (ad.flint_ad_id != null) {
            event[CommonEventData.order_id] = ad.orderId
            event[CommonEventData.type] = EventDataType.flint
        } else {
            event[CommonEventData.type] = EventDataType.gam
        }

        val franchiseId = ad.franchiseId
        if (franchiseId != null) {
            event[CommonEventData.franchise_id] = franchiseId
        }

        event[CommonEventData.ad_id] = ad.ad_id
        // The ad's query id and click value go into the generic item_id and refer_url keys.
        event[CommonEventData.item_id] = ad.queryId
        event[CommonEventData.refer_url] = ad.click_value
        event[CommonEventData.section_id] = ad.sectionId

        val lineItemId = ad.lineItemId
        if (lineItemId != null) {
            event[CommonEventData.line_item_id] = lineItemId
        }

        return event
    }

    /**
     * Returns an unsubmitted item enter event; logViewItem is the caller shown that submits it. It
     * adds navigation, promotion, feed position, filter and phantom follow data to the fields from
     * createItemEvent.
     */
    @JvmStatic
    fun itemEnter(item: FeedItem, section: Section?, navFrom: String?, displayStyleOverride: String?
                  , positionInRoundUpCarousel: Int, isItemPromoted: Boolean, filter: Filter?): UsageEvent {

        // Passing null as the associated service leaves target_id null in createItemEvent, so the
        // topic tag written on the next line is the value the event carries.
        val event = createItemEvent(EventCategory.item, EventAction.enter, section, item, null, positionInRoundUpCarousel)

        event[CommonEventData.target_id] = item.topicSectionLink?.topicTag

        if (item.isSection) {
            event[CommonEventData.method] = item.section?.remoteid
        }
        event[CommonEventData.nav_from] = navFrom

        // This is written after createItemEvent has already set display_style from
        // DisplayStyles.forItem.
        if (displayStyleOverride != null) {
            event[CommonEventData.display_style] = displayStyleOverride
        }

        // The promoted flag is either set to true or left unset, never written as false.
        if (isItemPromoted || item.isSponsoredStoryboard) {
            event[CommonEventData.promoted] = true
        }

        // view_count holds the item's index within the section. It is skipped when there is no
        // section or indexOfItem returns a negative value, so an item at index 0 still reports 0.
        val indexOfItem = section?.indexOfItem(item)
        if (indexOfItem != null && indexOfItem >= 0) {
            event[CommonEventData.view_count] = indexOfItem
        }
        if (filter != null) {
            event[CommonEventData.filter] = filter
        }
        if (SocialFollowChecks.isPhantomFollow(item)) {
            event[CommonEventData.phantom_follow] = true
        }

        return event
    }

    /**
     * Sets the fields common to every item event, for any category and action. When a section is
     * given, its id, partner and feed type come first. A positionInRoundUpCarousel of -1, the
     * default, means page_num is not written.
     */
    @JvmStatic
    fun createItemEvent(category: EventCategory, action: EventAction, section: Section?, item: FeedItem, associatedService: String?, positionInRoundUpCarousel: Int = -1): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event[CommonEventData.section_id] = section.remoteId
            event[CommonEventData.partner_id] = section.partnerId2
            event[CommonEventData.type] = section.feedType
        }
        // Video sections report the video URL for video items. In every other case, including a
        // null section, the event gets the item's sourceURL.
        event[CommonEventData.url] = if (section != null && SectionUtils.isVideoSection(section) && item.isVideo) item.videoUrl else item.sourceURL
        event[CommonEventData.item_id] = item.id
        // Items of type "section" report a more specific type, falling back in this order: the
        // linked section's feed type, the item's own feed type, then the literal "section".
        val itemType = if (item.type == "section") {
            item.section?.feedType ?: item.feedType ?: item.type
        } else {
            item.type
        }
        event[CommonEventData.item_type] = itemType
        event[CommonEventData.display_style] = DisplayStyles.forItem(item)
        if (positionInRoundUpCarousel != -1) {
            event[CommonEventData.page_num] = positionInRoundUpCarousel
        }
        event[CommonEventData.item_partner_id] = item.partnerID
        // The referring items supply the magazine data. magazine_id comes from the first referrer
        // that has a magazine link. magazine_list collects every distinct magazine id across all
        // referrers and their original flips.
        val referredByItems = item.referredByItems
        if (referredByItems != null) {
            // Save primary item
            val primaryItem = referredByItems.firstOrNull { referredByItem ->
                referredByItem.sectionLinks?.any { it.isMagazine } == true
            }

            val allSectionLinks = ArrayList<FeedSectionLink>()
            for (refItem in referredByItems) {
                // Both the referrer's links and the links of its original flip are collected. A
                // null list on either side counts as empty.
                val sectionLinks = refItem.sectionLinks ?: emptyList<FeedSectionLink>()
                allSectionLinks += sectionLinks
                allSectionLinks += refItem.originalFlip?.sectionLinks ?: emptyList<FeedSectionLink>()
            }

            // Example: if the referrers link magazines [A] and [A, B], the result is [A, B], which
            // is joined into "A,B" below. distinct keeps the order in which each id first appears.
            val sectionIds = allSectionLinks
                    .filter(FeedSectionLink::isMagazine)
                    .map { it.remoteid }
                    .distinct()

            // piped and magazine_id are taken only from the primary referrer, not from the others.
            if (primaryItem != null) {
                if (primaryItem.piped) {
                    event[CommonEventData.piped] = true
                }
                val primaryItemSectionLink = primaryItem.sectionLinks?.firstOrNull { it.isMagazine }
                // An empty remote id is skipped, so magazine_id is never written as an empty
                // string.
                primaryItemSectionLink?.remoteid?.let { remoteid ->
                    if (remoteid.isNotEmpty()) {
                        event[CommonEventData.magazine_id] = remoteid
                    }
                }
            }

            if (sectionIds.isNotEmpty()) {
                event[CommonEventData.magazine_list] = MessageFormatter.join(",", sectionIds)
            }
        }
        // The ad_id, ad_type and referring_section_id keys carry different data by category. Item
        // events with a flint ad get the ad id, the ad's type name and the section's id. Section
        // events get the item count, the content key and the cursor. Other categories get none of
        // these keys.
        val flintAd = item.flintAd
        if (category == EventCategory.item && flintAd != null) {
            event[CommonEventData.ad_id] = flintAd.ad_id
            event[CommonEventData.ad_type] = adTypeName(flintAd)

            section?.let { event[CommonEventData.referring_section_id] = it.remoteId }
        } else if (category == EventCategory.section && section != null) {
            // A count of zero leaves ad_id unset, matching createSectionEvent.
            if (section.numItems > 0) {
                event[CommonEventData.ad_id] = section.numItems
            }
            event[CommonEventData.ad_type] = section.contentKey
            event[CommonEventData.referring_section_id] = section.cursor
        }
        event[CommonEventData.server_properties] = item.findAdditionalUsage()
        // For special services, the event reports the user's account status and subscription
        // level. The level is null when the user has no account for that service.
        if (Account.isSpecialService(item.contentService)) {
            val user = FlipboardManager.requireInstance().currentUser
            val status = user.getAccountStatus(item.contentService)
            event[CommonEventData.partner_paywall_status] = status
            val accessLevel = user.findAccount(item.contentService)?.subscriptionLevel
            event[CommonEventData.partner_paywall_access_level] = accessLevel
        }
        if (item.paywall) {
            event[CommonEventData.paywall] = true
        }
        // The source list comes from buildSourceList and is null when the item has no referring
        // items.
        event[CommonEventData.source] = item.buildSourceList()
        // Every caller shown passes null here, so this writes a null target_id. itemEnter then
        // sets its own value after this call returns.
        event[CommonEventData.target_id] = associatedService
        return event
    }

    /**
     * number_items is the current user's total magazine count at the moment of the call, not a
     * count tied to this flip.
     */
    @JvmStatic
    fun magazineTapFlip(feedType: String?, navFrom: String): UsageEvent {
        val event = UsageEvent.create(EventAction.tap_flip, EventCategory.magazine)
        event[CommonEventData.number_items] = FlipboardManager.requireInstance().currentUser.allMagazines.size
        event[CommonEventData.type] = feedType
        event[CommonEventData.nav_from] = navFrom
        return event
    }

    /**
     * Names an ad's type for usage events. Full-page ads are checked first, so a full-page native
     * ad still reports "full_page".
     */
    @JvmStatic
    fun adTypeName(ad: Ad): String {
        return if (ad.isFullPage) {
            "full_page"
        } else if (ad.isNative && ad.item != null) {
            if (ad.item.isGroup) {
                "promoted_franchise"
            } else if (ad.item.isSection) {
                "promoted_magazine"
            } else {
                "promoted_item"
            }
        } else {
            ad.ad_type
        }
    }

    /**
     * Records a widget tap and then clears the widget extras from the intent. The referrer is set
     * to "widget" before anything else, so the global referrer changes even though the event is
     * built afterwards.
     */
    @JvmStatic
    fun widgetTap(intent: Intent, sectionRemoteId: String?
                  , coverImagePosition: String?, item: FeedItem?) {
        FlipboardManager.requireInstance().referrer = "widget" // set referrer to widget
        // The widget type and tap type are read from the intent before their extras are removed
        // below. If this is reordered after the removal, both fields become null.
        val event = UsageEvent.create(EventAction.tap, EventCategory.widget)
                .set(CommonEventData.type, intent.getStringExtra(FlipboardActivity.widgetTypeExtra))
                .set(CommonEventData.method, intent.getStringExtra(FlipboardActivity.widgetTapTypeExtra))
                .set(CommonEventData.section_id, sectionRemoteId)
                .set(CommonEventData.item_id, coverImagePosition)
        // Without an item, the event only carries the widget, section and cover position fields.
        if (item != null) {
            event.set(CommonEventData.item_partner_id, item.partnerID)
                    .set(CommonEventData.url, item.sourceURL)
        }
        event.submit()
        // Removing these extras after submission means a later pass over the same intent no longer
        // finds the widget launch data.
        intent.removeExtra("launch_from")
        intent.removeExtra(FlipboardActivity.widgetTypeExtra)
        intent.removeExtra(FlipboardActivity.widgetTapTypeExtra)
        intent.removeExtra("extra_opened_from_widget")
    }

    @JvmStatic
    fun adClick(ad: Ad?) {
        // A null ad is ignored and nothing is submitted.
        ad?.let { buildAdEvent(EventAction.click, it).submit() }
    }

    /**
     * Sends an ad inventory event once the limit-ad-tracking flag is known. The flag is looked up
     * on the IO scheduler, and the event is built and submitted on the main thread for each value
     * emitted, so the call returns before anything is sent.
     */
    @JvmStatic
    fun trackAdInventory(ad: Ad, impression: String, eventType: AdManager.AdEventType?, context: Context) {
        AdHelper.limitAdTrackingObservable(context).subscribeOnIo().observeOnMainThread()
                .doOnNext { limitAdTracking -> sendInventoryEvent(ad, eventType, impression, limitAdTracking) }
                .subscribe()
    }

    /**
     * Extends the base ad event with impression details. The limitAdTracking result is stored in
     * the success field as 1 or 0.
     */
    private fun sendInventoryEvent(ad: Ad, eventType: AdManager.AdEventType?, impression: String, limitAdTracking: Boolean) {
        val event = buildAdEvent(EventAction.inventory, ad)
        if (eventType != null) {
            event[CommonEventData.imp_event] = eventType.key
        }
        event[CommonEventData.display_style] = DisplayStyles.forAd(ad)
        // flip_count is zero-based here. For example, an ad with position 3 reports 2.
        event[CommonEventData.flip_count] = ad.position - 1
        event[CommonEventData.method] = ad.impressionReason
        // page_num holds the ad's placement index, and time_spent holds its loading time.
        event[CommonEventData.page_num] = ad.placementIndex
        event[CommonEventData.time_spent] = ad.loadingTime
        event[CommonEventData.imp_type] = impression
        event[CommonEventData.ad_type] = ad.ad_type

        val franchiseType = ad.franchiseType
        if (franchiseType != null) {
            event[CommonEventData.franchise_type] = franchiseType
        }
        val adDrift = ad.adDrift
        if (adDrift != null) {
            event[CommonEventData.number_items] = adDrift
        }

        // The ad item's image is preferred. If it is absent, the image of the item it refers to is
        // used; if both are absent, event_url is left out.
        val imageUrl = ad.item?.imageUrl ?: ad.item?.refersTo?.imageUrl
        imageUrl?.let {
            event[CommonEventData.event_url] = it
        }
        event[CommonEventData.success] = if (limitAdTracking) 1 else 0
        event.submit()
    }

    /**
     * Records where an ad was placed in a section, unless the sampling check below skips it.
     */
    @JvmStatic
    fun trackAdPlacement(section: Section, pageNum: Int, flipCount: Int, numPages: Int?, ad: Ad) {
        // Example: with a configured value of 10, the threshold is 0.1, so about 90% of random
        // draws return early and about 10% are logged.
        if ("release" != "staging" && ad.impressionReason == null && Math.random() > ServiceConfig.getInstance().AdPlacementUsageEventPercentToLog * 0.01) {
            // outside staging, placements without an impression reason are only sampled at the configured percentage
            return
        }
        // The work runs on the IO thread because AdvertisingIdClient.getAdvertisingIdInfo blocks
        // and may not be called from the main thread.
        FlipboardManager.requireInstance().runOnIo {
            val event = UsageEvent.create(EventAction.ad_placement, EventCategory.general)
            event[CommonEventData.section_id] = section.remoteId
            event[CommonEventData.type] = section.feedType
            event[CommonEventData.page_num] = pageNum
            event[CommonEventData.flip_count] = flipCount
            if (numPages != null) {
                // number_items holds the page count and is omitted when the count is unknown.
                event[CommonEventData.number_items] = numPages
            }
            // If looking up the advertising id fails, the exception is reported and the event is
            // still submitted, just without the success field.
            try {
                val adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.requireInstance().applicationContext2)
                adIdInfo?.let {
                    event[CommonEventData.success] = if (adIdInfo.isLimitAdTrackingEnabled) 1 else 0
                }
            } catch (ex: Exception) {
                ErrorReporter.recordException(ex)
            }

            event[CommonEventData.display_style] = DisplayStyles.forAd(ad)
            event[CommonEventData.time_spent] = ad.loadingTime
            // target_id and method are filled only when the section's ad hints resolve to a DFP ad
            // unit. Otherwise both stay unset, even if the ad has an impression reason.
            val adHints = section.meta.adHints
            adHints?.let {
                val dfpAdUnit = DfpAdHelper.findDfpAdUnit(adHints)
                if (dfpAdUnit != null) {
                    event[CommonEventData.target_id] = dfpAdUnit.unit_id
                    event[CommonEventData.method] = ad.impressionReason
                }
            }
            event.submit()
        }
    }

    /**
     * Submits an item enter event and logs a matching Firebase Analytics "view_item" event.
     */
    @JvmStatic
    fun logViewItem(item: FeedItem, section: Section?, navFrom: String?, source: String?,
                    webViewUserAgent: String?, positionInRoundUpCarousel: Int = -1, isItemPromoted: Boolean = false,
                    filter: Filter? = null) {
        // The source argument is passed into itemEnter's displayStyleOverride position, so a
        // non-null source replaces the item's display style.
        itemEnter(item, section, navFrom, source, positionInRoundUpCarousel, isItemPromoted, filter).submit(true)
        val bundle = Bundle()
        bundle.putString("item_id", item.id)
        // The Firebase "source" key holds navFrom, not the source parameter.
        bundle.putString("source", navFrom)

        // item_name and content_type are added only when the title and type are non-null. The user
        // agent string is added even when it is null.
        item.title?.let {
            bundle.putString("item_name", it)
        }

        item.type?.let {
            bundle.putString("content_type", it)
        }
        bundle.putString("webview_user_agent", webViewUserAgent)

        FlipboardManager.requireInstance().firebaseAnalytics.logEvent("view_item", bundle)
    }

    /**
     * Submits the event for an item that has been viewed. Unlike itemEnter, it writes filter even
     * when filter is null and does not check for sponsored storyboards when setting promoted.
     */
    @JvmStatic
    fun itemViewed(item: FeedItem, section: Section?, dismissed: Boolean, tapCount: Int
                   , pageNum: Int, timeSpent: Long, navFrom: String?, displayStyleOverride: String?
                   , isOpeningCommentaryInChina: Boolean = false, positionInRoundUpCarousel: Int = -1
                   , isItemPromoted: Boolean = false, filter: Filter? = null) {

        val event = createItemEvent(EventCategory.item, EventAction.viewed, section, item, null, positionInRoundUpCarousel)
        if (item.isSection) {
            event[CommonEventData.method] = item.section?.remoteid
        }
        // A dismissed view is reported as success 1. A view that was not dismissed leaves success
        // unset.
        if (dismissed) {
            event[CommonEventData.success] = 1
        }
        event[CommonEventData.flip_count] = tapCount
        event[CommonEventData.nav_from] = navFrom
        event[CommonEventData.filter] = filter

        // A zero or negative time spent or page number is left out rather than reported.
        if (timeSpent > 0) {
            event[CommonEventData.time_spent] = timeSpent
        }

        if (pageNum > 0) {
            event[CommonEventData.page_num] = pageNum
        }
        if (displayStyleOverride != null) {
            event[CommonEventData.display_style] = displayStyleOverride
        }
        // This flag is stored in the tap_count field as 1.
        if (isOpeningCommentaryInChina) {
            event[CommonEventData.tap_count] = 1
        }
        if (isItemPromoted) {
            event[CommonEventData.promoted] = true
        }
        val indexOfItem = section?.indexOfItem(item)
        if (indexOfItem != null && indexOfItem >= 0) {
            event[CommonEventData.view_count] = indexOfItem
        }
        if (SocialFollowChecks.isPhantomFollow(item)) {
            event[CommonEventData.phantom_follow] = true
        }
        event.submit(true)
    }

    /**
     * Builds an unsubmitted event carrying a section's ids, content key, cursor, density override,
     * feed type, item count, extras and paywall state.
     */
    fun createSectionEvent(category: EventCategory, action: EventAction, section: Section): UsageEvent {
        val event = UsageEvent.create(action, category)
        event[CommonEventData.section_id] = section.remoteId
        event[CommonEventData.partner_id] = section.partnerId2
        event[CommonEventData.ad_type] = section.contentKey
        event[CommonEventData.referring_section_id] = section.cursor
        event[CommonEventData.item_density_override] = section.prominenceOverrideType
        event[CommonEventData.type] = section.feedType

        // An item count of 0 leaves ad_id unset, as in createItemEvent's section branch.
        if (section.numItems > 0) {
            event[CommonEventData.ad_id] = section.numItems
        }
        val extras = section.getExtras()
        if (extras != null) {
            event[CommonEventData.server_properties] = extras
        }
        val contentService = section.contentService2
        // The paywall fields are added only for special content services. The access level is null
        // when the user has no account for that service.
        if (Account.isSpecialService(contentService)) {
            val user = FlipboardManager.requireInstance().currentUser
            event[CommonEventData.partner_paywall_status] = user.getAccountStatus(contentService)
            event[CommonEventData.partner_paywall_access_level] = user.findAccount(contentService)?.subscriptionLevel
        }
        return event
    }

    /**
     * Builds one map per referring item. Each map holds the referrer's user and service ids, and
     * every map repeats the user and service ids of the item itself. Null ids are left out of the
     * map rather than stored. The result is null when the item has no referrer list, and an empty
     * list when that list is empty.
     */
    fun FeedItem.buildSourceList(): List<Map<String, Any?>>? {
        val sources = referredByItems ?: return null
        return sources.map { currentSource ->
            ArrayMap<String, Any?>().apply {
                if (currentSource.userid != null) this[SourceData.id.name] = currentSource.userid
                if (currentSource.service != null) this[SourceData.service_id.name] = currentSource.service
                if (this@buildSourceList.userid != null) this[SourceData.original_id.name] = this@buildSourceList.userid
                if (this@buildSourceList.service != null) this[SourceData.original_service_id.name] = this@buildSourceList.service
            }
        }
    }

    /**
     * number_items is the number of child items in the feed item and is null when it has none.
     */
    fun pageboxDisplay(sectionId: String?, displayStyle: String, type: String, feedItem: FeedItem, pageNum: Int) {
        val event = UsageEvent.create(EventAction.pagebox_display, EventCategory.section)
        event[CommonEventData.section_id] = sectionId
        event[CommonEventData.display_style] = displayStyle
        event[CommonEventData.type] = type
        event[CommonEventData.number_items] = feedItem.items?.size
        event[CommonEventData.page_num] = pageNum
        event.submit()
    }

    fun hint(hintType: EventDataType, userType: MethodEventData) {
        val event = UsageEvent.create(EventAction.hint, EventCategory.general)
        event[CommonEventData.type] = hintType
        event[CommonEventData.method] = userType
        event.submit()
    }

    /**
     * Same as hint except for the action, plus a fixed success value of 1.
     */
    fun hintTap(hintType: EventDataType, userType: MethodEventData) {
        val event = UsageEvent.create(EventAction.hint_tap, EventCategory.general)
        event[CommonEventData.type] = hintType
        event[CommonEventData.method] = userType
        event[CommonEventData.success] = 1
        event.submit()
    }

    /**
     * Records entry into a story roundup. view_count holds the carousel position, and nav_from is
     * always "story_roundup".
     */
    fun storyRoundupEnter(section: Section, item: FeedItem, positionInRoundUpCarousel: Int) {
        val event = UsageEvent.create(EventAction.enter, EventCategory.general)
        event[CommonEventData.section_id] = section.remoteId
        event[CommonEventData.partner_id] = section.partnerId2
        event[CommonEventData.item_partner_id] = item.partnerID
        event[CommonEventData.nav_from] = "story_roundup"
        event[CommonEventData.view_count] = positionInRoundUpCarousel
        event.submit()
    }

    /**
     * Builds and submits a display_item event directly rather than through createItemEvent. Some
     * fields therefore differ from item events, including the source, the type and the magazine
     * list format.
     */
    fun displayItem(section: Section, item: FeedItem, navFrom: String
                    , modularItemViewed: Boolean, isItemPromoted: Boolean, usageDuration: Long
                    , itemIdsForMagazineList: Collection<String>) {
        var primaryItem = item.primaryItem
        // The comparison is by reference, so primaryItem is replaced only when findOriginal
        // returns a different object. The replacement affects only the source map.
        val original = primaryItem.findOriginal()
        if (original !== primaryItem) {
            primaryItem = original
        }
        // source is a single map for the primary or original item, not the list that
        // buildSourceList returns.
        val itemSource = mapOf(
                "id" to primaryItem.id,
                "service_id" to primaryItem.service
        )
        val usageEvent = UsageEvent.create(EventAction.display_item, EventCategory.section)
        usageEvent[CommonEventData.section_id] = section.remoteId

        if (item.isSection) {
            usageEvent[CommonEventData.method] = item.section?.remoteid
        }
        // Items viewed in a modular roundup report the story_roundup style instead of the style
        // derived from the item.
        usageEvent[CommonEventData.display_style] = if (modularItemViewed) {
            DisplayStyle.story_roundup
        } else {
            DisplayStyles.forItem(item)
        }
        // piped is read from item.primaryItem before any replacement with the original.
        if (item.primaryItem.piped) {
            usageEvent[CommonEventData.piped] = true
        }
        usageEvent[CommonEventData.partner_id] = section.partnerId2
        usageEvent[CommonEventData.server_properties] = item.findAdditionalUsage()
        // Unlike createItemEvent, there is no fallback to the item's own feed type here.
        val itemType = if (item.type == "section") {
            item.section?.feedType ?: item.type
        } else {
            item.type
        }
        if (isItemPromoted || item.isSponsoredStoryboard) {
            usageEvent[CommonEventData.promoted] = true
        }
        if (item.paywall) {
            usageEvent[CommonEventData.paywall] = true
        }
        usageEvent[CommonEventData.item_type] = itemType
        usageEvent.set(CommonEventData.item_id, item.id)
        usageEvent.set(CommonEventData.url, if (SectionUtils.isVideoSection(section) && item.isVideo) item.videoUrl else item.sourceURL)
        usageEvent.set(CommonEventData.item_partner_id, item.getArticlePartnerID())
        // Discovery modules replace the section's feed type with discovery_module and report how
        // many child items they hold.
        if (item.isDiscoMod) {
            usageEvent.set(CommonEventData.type, EventDataType.discovery_module)
            usageEvent.set(CommonEventData.number_items, item.items?.size)
        } else {
            usageEvent.set(CommonEventData.type, section.feedType)
        }
        usageEvent.set(CommonEventData.source, itemSource)
        usageEvent.set(CommonEventData.nav_from, navFrom)
        usageEvent.set(CommonEventData.time_spent, usageDuration)
        if (itemIdsForMagazineList.isNotEmpty()) {
            // joinToString uses its default separator of a comma and a space. For example, ["a",
            // "b"] becomes "a, b", whereas createItemEvent's list uses a bare comma.
            usageEvent.set(CommonEventData.magazine_list, itemIdsForMagazineList.joinToString { itemId: String -> itemId })
        }
        // Negative indexes are skipped, so the first item still reports 0.
        val indexOfItem = section.indexOfItem(item)
        if (indexOfItem >= 0) {
            usageEvent.set(CommonEventData.view_count, indexOfItem)
        }
        if (SocialFollowChecks.isPhantomFollow(item)) {
            usageEvent[CommonEventData.phantom_follow] = true
        }
        usageEvent.submit(true)
    }

    /**
     * Submits a playback event that packs the video-specific values into generic fields. The tap
     * count goes into view_count, the loop style into tap_count, and the end marker into
     * preroll_ad.
     */
    fun trackPlayback(item: FeedItem, section: Section?, timeSpent: Long, prerollPercent: Int
                      , tapCount: Int, prerollWatchMethod: String?, isVideoLoopStyle: Boolean, isEndMarkerSeen: Boolean
                      , navFrom: String, reason: PrerollReason?, filter: Filter?) {
        val event = createItemEvent(EventCategory.item, EventAction.playback, section, item, null, -1)
        event[CommonEventData.nav_from] = navFrom
        event[CommonEventData.time_spent] = timeSpent
        // prerollPercent counts quarters from 0 to 4. For example, 3 becomes 75, and any value
        // outside 0–4, such as 5 or -1, becomes -1.
        event[CommonEventData.number_items] = if (prerollPercent < 0 || prerollPercent > 4) -1 else prerollPercent * 25
        event[CommonEventData.view_count] = tapCount
        // When both prerollWatchMethod and reason are given, reason is written to method last.
        if (prerollWatchMethod != null) {
            event[CommonEventData.method] = prerollWatchMethod
        }
        event[CommonEventData.tap_count] = if (isVideoLoopStyle) 1 else 0
        event[CommonEventData.preroll_ad] = isEndMarkerSeen
        if (reason != null) {
            event[CommonEventData.method] = reason
        }
        if (filter != null) {
            event[CommonEventData.filter] = filter
        }
        event.submit(true)
    }

    // Fires a quartile event for each quartile reached, from the current one down to the last one already fired
    fun trackQuartiles(item: FeedItem, section: Section?, visibleBottomTopDistance: Int
                       , usageFiredQuartileMetrics: BooleanArray, navFrom: String, filter: Filter?) {
        // Distances outside 0–100 are ignored, so the quartile index below is at most 4.
        // usageFiredQuartileMetrics therefore needs at least five entries.
        if (visibleBottomTopDistance < 0 || visibleBottomTopDistance > 100) {
            return
        }
        // Example: a distance of 60 gives index 2 and the candidates 2, 1, 0. If index 1 was
        // already fired, takeWhile stops there and only quartile 2 fires. takeWhile builds its
        // list before the loop body runs, so the flags set inside the loop do not change which
        // quartiles are chosen.
        for (quartileNumber in (visibleBottomTopDistance / 25 downTo 0)
                .takeWhile{ q -> !usageFiredQuartileMetrics[q] }) {
            // The flag is set before submitting, so a later call with the same distance fires
            // nothing for this quartile.
            usageFiredQuartileMetrics[quartileNumber] = true
            val event = createItemEvent(EventCategory.item, EventAction.quartile, section, item, null, -1)
            event[CommonEventData.nav_from] = navFrom
            // The quartile index also selects the QuartileEventData entry by position, so that
            // enum needs at least as many values as the highest index reached.
            event[CommonEventData.method] = QuartileEventData.values()[quartileNumber]
            if (filter != null) {
                event[CommonEventData.filter] = filter
            }
            event.submit(true)
        }
    }
}
