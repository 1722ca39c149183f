/*
 * Decides when a paged feed or item view should fetch and place ads, and reports what happens to
 * each ad. The host calls reset first, which creates the slot map and computes adsEnabled. It then
 * reports every page the user lands on through onPageLanded, which counts pages since the last ad
 * against the configured pacing and starts a request through requestAdsForPage. That request goes
 * either straight to DfpAdHelper or through AdService.fetchAds and then DfpAdHelper, and its
 * result reaches createAdQueryCallback on the main thread. The callback parks a non-native ad in
 * nextAd for getNextAdToPlace to hand out once enough pages have passed, or hands a native ad to
 * the listener as pendingNativeAd; adRequest holds the single running request. The static helpers
 * send impressions, skips, unplaced ads, clicks and metrics to local usage events, to AdService
 * when the server config allows it, to tracking URLs and to Firebase Analytics.
 */
package flipboard.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import app.ads.AdPlacementConfig;
import app.ads2.CrashReporter;
import app.ads2.DfpAdHelper;
import app.ads2.FlipLog;
import app.ads2.ImageManager;
import app.android.util.BottomSheetUtil;
import app.android.util.CommonUtils;
import app.android.util.MessageFormatter;
import app.res3.DrawableIds;
import app.res3.StringRes;
import app.usage.UsageEvents;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FloatingViewHolder;
import flipboard.gui.CustomToast;
import flipboard.gui.board.AdHelper;
import flipboard.gui.board.BrandSafetyTargetingKeys;
import flipboard.gui.section.Group;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Ad;
import flipboard.model.AdHints;
import flipboard.model.AdUnit;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.util.ActivityIntents;

import events.EditionChangedEvent;
import events.Page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.ads2.LinkOpener;

import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogCallback;

/**
 * One instance serves one section feed or one item view. Its state is shared between the instance
 * lock, volatile fields and request callbacks that run on the main thread.
 */
public class AdManager {
    /**
     * Shared by every instance and by the static logging helpers below.
     */
    public static final FlipLog log = FlipLog.create("admanager");

    /**
     * Supplies the viewport size in pixels; getAdSize and the query callback both read it, and the
     * callback treats a zero width or height as not yet measured and uses the full screen size
     * instead.
     */
    public interface ViewportSizeProvider {
        Point getSize();
    }

    /**
     * Wraps one received ad with the asset chosen for the viewport, its brand-safety keys and the
     * view that renders it. getNextAdToPlace treats non-null brandSafetyKeys as a reason to pause
     * placement, and AdSlotMap files a holder with a null asset at the half step before its page.
     */
    public static class AdHolder {
        public final Ad ad;
        public Ad.Asset asset;
        public BrandSafetyKeys brandSafetyKeys;
        /**
         * view and viewHolder are transient, so Java serialization leaves them out.
         */
        public transient View view;
        public transient FloatingViewHolder<? extends View> viewHolder;
        /**
         * Read by replaceWithFallbackAd: when set, this ad is sent through DfpAdHelper in place of
         * the holder's ad; when null, the holder's own ad is turned into a no-ad.
         */
        public Ad fallbackAd; // fallback ad in case we replace this one

        public AdHolder(Ad ad) {
            this.ad = ad;
        }

        public AdHolder(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }

        /**
         * Asks the ad for the asset that fits width by height, passing true as the third argument
         * where the query callback passes false; the result replaces any asset chosen before.
         */
        public void selectBestAsset(int width, int height) {
            this.asset = this.ad.getBestAssetToDisplay(width, height, true);
        }

        public View getMraidView() {
            return view;
        }

        public Ad getFlintBackupAd() {
            return fallbackAd;
        }

        public void setFlintBackupAd(Ad backupAd) {
            this.fallbackAd = backupAd;
        }

        public FloatingViewHolder<? extends View> getAdViewWrapper() {
            return viewHolder;
        }

        public void setAdViewWrapper(FloatingViewHolder<? extends View> wrapper) {
            this.viewHolder = wrapper;
        }
    }

    /**
     * Section looked up on the current user for every request, and the input to the pacing key.
     */
    private final String feedSectionId;
    /**
     * Non-null only for managers made by createForItem; it switches pacing to the article key and
     * supplies partner ID and source domain to the Flint request.
     */
    private final FeedItem feedItem;
    private final AdPlacementConfig adRequestOptions;
    private ViewportSizeProvider viewportSizeProvider;

    /**
     * Pacing used when there is no section ID or the service config has no list for the pacing
     * key.
     */
    private static int defaultAdPacing = 7;

    /**
     * Stays false until reset reads the preference and the accessibility state; onPageLanded,
     * getNextAdToPlace, isAdReady and discardAd do nothing while it is false.
     */
    private boolean adsEnabled;
    /**
     * Called on the main thread with each accepted ad: every non-native ad that became nextAd, and
     * a native ad only when no other native ad is still unseen.
     */
    private kotlin.jvm.functions.Function1<AdHolder, Object> adListener;
    /**
     * Set by getNextAdToPlace when it hands out an ad that carries brand-safety keys, and cleared
     * only through setPaused; while it is set, getNextAdToPlace returns null.
     */
    private boolean adsPaused = false;
    private boolean flintEnabled = true;

    /**
     * One stream shared by all instances; logAdClick posts clicked ads and sendAdMetric posts ads
     * marked as seen.
     */
    public static final Page<Ad> seenAds = new Page<>();

    /**
     * Next non-native ad waiting to be placed.
     */
    volatile AdHolder nextAd;

    /**
     * Native ad that was delivered but not yet landed on. While it is non-null no new request
     * starts and a further native result is logged as unplaced; onPageLanded clears it when the
     * landed ad is this same object, and reset and replaceWithFallbackAd clear it outright.
     */
    public Ad pendingNativeAd;

    /**
     * Pages landed on past lastPageIndexShown since the last ad; compared with each ad's
     * min_pages_before_shown and with the fetch threshold in onPageLanded.
     */
    private volatile int pagesShownSinceLastAd;
    private volatile int itemsShownSinceLastAd;
    /**
     * Highest page index counted so far, or -1 after reset; landing on a lower index counts no
     * page.
     */
    private volatile int lastPageIndexShown;

    /**
     * Ad that was placed where user will see it
     */
    volatile Ad lastAdPlaced;

    /**
     * Page of the last ad counted by maybeMarkAdShown, or -1 after reset; getAdInsertionRange
     * starts the brand-safety range one pacing interval after it.
     */
    volatile int lastAdPage;

    /** Set while an ad request waits for the user's privacy consent, to be made once consent is given. */
    public volatile boolean pendingConsent;

    /**
     * An ad request is in progress.
     */
    volatile io.reactivex.rxjava3.disposables.Disposable adRequest;

    /**
     * Page landed on last time; onPageLanded passes it with the new index to AdSlotMap.between, so
     * ads flipped over in one jump are logged as skipped.
     */
    private volatile int lastLandedIndex;

    /**
     * Set when an ad was landed on but pacing says to wait; a later landing on a non-ad page
     * fetches once pagesShownSinceLastAd reaches the fetch threshold.
     */
    private boolean pendingFetchAd = false;
    /**
     * Ads landed on or skipped since reset. It indexes the pacing list, and the value plus one is
     * the ad position sent with every request.
     */
    private int placedAdCount;
    /**
     * Created only by reset, so reset has to run before onPageLanded, getNextAdToPlace or placeAd
     * touch it.
     */
    private AdSlotMap adSlots;

    /**
     * When true, no new ads are fetched.
     */
    public Boolean fetchBlocked = Boolean.FALSE;

    /**
     * Static and read once per process, at the first reset; a later change of the accessibility
     * setting is not seen by later resets.
     */
    private static Boolean touchExplorationEnabled;

    /**
     * Private; instances come from createForItem and createForSection.
     */
    private AdManager(String sectionId,
                      FeedItem feedItem,
                      AdPlacementConfig adRequestOptions,
                      ViewportSizeProvider viewportSizeProvider,
                      kotlin.jvm.functions.Function1<AdHolder, Object> adListener) {
        this.feedSectionId = sectionId;
        this.feedItem = feedItem;
        this.adRequestOptions = adRequestOptions;
        this.viewportSizeProvider = viewportSizeProvider;
        this.adListener = adListener;
    }

    /**
     * Direct DFP path chosen by requestAdsForPage. It refuses to start while a request runs or a
     * native ad is unseen, and records a RuntimeException with CrashReporter instead of throwing.
     */
    synchronized private void requestDfpAd(BrandSafetyTargetingKeys dfpKeys, List<String> neighboringUrls) {
        if (adRequest == null && pendingNativeAd == null) {
            log.info("[AD-REQUEST-START] Requesting Ad from DFP...");
            Section feedSection = FlipboardManager.requireInstance().getCurrentUser().getSectionById(feedSectionId);

            Pair<Integer, Integer> dim = getAdSize();
            int adWidth = dim.first;
            int adHeight = dim.second;

            // This path has no server list, so one placeholder native ad with sub type
            // dfp_redirect and a dfp-redirect item is handed to DfpAdHelper as the whole ad list.
            List<Ad> dummyAds = new ArrayList<>();
            Ad dfpAd = new Ad();
            dfpAd.ad_type = "native";
            dfpAd.sub_type = "dfp_redirect";
            FeedItem item = new FeedItem();
            item.setType("dfp-redirect");
            dfpAd.item = item;
            dummyAds.add(dfpAd);

            // Work runs on the IO scheduler and results arrive on the main thread at
            // createAdQueryCallback; doFinally clears adRequest after completion, error or
            // disposal, which lets the next request start.
            adRequest = DfpAdHelper.getNetworkAdObservable(
                            dummyAds,
                            adWidth,
                            adHeight,
                            false,
                            flintEnabled,
                            false,
                            adRequestOptions,
                            neighboringUrls,
                            feedSection,
                            feedItem,
                            placedAdCount + 1,
                            dfpKeys)
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .doFinally(this::clearAdRequest)
                    .subscribeWith(createAdQueryCallback());
        } else {
            RuntimeException e = new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
            e.printStackTrace();
            CrashReporter.recordException(e, null);
        }
    }

    /**
     * Flint path: asks AdService.fetchAds for ads, can carry the impression or unplaced event of
     * an earlier ad in the same call, then resolves the returned list through DfpAdHelper. Only
     * one request may run; a call while adRequest is set is recorded as an exception and returns.
     */
    synchronized private void requestFlintAd(boolean clearFetchBlock, int pageIndex, String impressionValue, int minPagesBeforeShown, AdEventType event, List<String> impressionTrackingUrls, List<String> webNeighboringUrls, BrandSafetyTargetingKeys brandKeys, List<String> outOfFeedAdKeywords) {
        if (adRequest != null) {
            RuntimeException e = new RuntimeException("Tried to get an ad when there was already a request in progress");
            e.printStackTrace();
            CrashReporter.recordException(e, null);
            return;
        }

        // Start time is taken before the request, so each returned ad's loading time covers the
        // network call and the wait until the flatMap runs.
        final long requestStartTime = System.currentTimeMillis();
        log.info("[AD-REQUEST-START] Requesting ad from Flint...");

        // Partner ID and source domain are sent only by item managers; section managers send null
        // for both.
        String partnerId = null;
        if (feedItem != null) {
            partnerId = feedItem.getPartnerID();
        }

        String sourceDomain = null;
        if (feedItem != null) {
            User2 user = FlipboardManager.requireInstance().getCurrentUser();
            sourceDomain = feedItem.getSourceDomain();
        }

        Section section = FlipboardManager.requireInstance().getCurrentUser().getSectionById(feedSectionId);

        // Only a non-empty board section sends its root topic as the filter topic.
        String selectedFilterTopic = null;
        if (section != null && section.isBoard() && !section.isEmptyBoard()) {
            selectedFilterTopic = section.getMeta().getRootTopic();
        }

        String impressionValueForFlint = null;
        AdEventType eventTypeForFlint = null;
        boolean shouldFetchAd = false;
        // The request carries a timestamp only when there is an impression value or an event to
        // report; a plain fetch with neither sends null for both and no timestamp.
        if (impressionValue != null || event != null) {
            shouldFetchAd = true;
            impressionValueForFlint = impressionValue;
            if (event != null) {
                eventTypeForFlint = event;
            }
        }

        Pair<Integer, Integer> dim = getAdSize();
        int adWidth = dim.first;
        int adHeight = dim.second;

        // Null when there is no section or it has no ad hints.
        AdHints adHints = (section != null) ? section.getMeta().getAdHints() : null;
        AdUnit adUnit = (adHints != null) ? DfpAdHelper.findDfpAdUnit(adHints) : null;

        // Position is placedAdCount + 1, so after two ads the request asks for the third.
        Map<String, Object> adTargetingParams = AdHelper.buildAdTargetingParams(
                false,
                false,
                placedAdCount + 1,
                flintEnabled,
                adUnit,
                brandKeys
        );

        // minPagesBeforeShown is sent only when above zero and clearFetchBlock only as true,
        // otherwise null; for example the skip-reset branch of onPageLanded passes 0, so no
        // minimum is sent.
        adRequest = AdService.fetchAds(feedSectionId, partnerId, webNeighboringUrls, pageIndex, impressionValueForFlint, eventTypeForFlint != null ? eventTypeForFlint.key : null, shouldFetchAd ? (System.currentTimeMillis()) : null, minPagesBeforeShown > 0 ? minPagesBeforeShown : null, sourceDomain, selectedFilterTopic, clearFetchBlock ? clearFetchBlock : null, false, false, adTargetingParams, flintEnabled, null)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doOnNext(new io.reactivex.rxjava3.functions.Consumer<FlintObject>() {
                    @Override
                    public void accept(FlintObject it) {
                        // A missing or empty ad list becomes an error here, so the query
                        // callback's onError logs it and doFinally still clears adRequest.
                        List<Ad> ads = it.ads;
                        if (ads == null || ads.isEmpty()) {
                            throw new RuntimeException("No ad key in result object:");
                        }
                    }
                })
                .flatMap(new io.reactivex.rxjava3.functions.Function<FlintObject, io.reactivex.rxjava3.core.Observable<AdHolder>>() {
                    @Override
                    public io.reactivex.rxjava3.core.Observable<AdHolder> apply(FlintObject it) {
                        // Picks the first ad whose sub type is not dfp_redirect; every ad in the
                        // list gets the time elapsed since requestStartTime as its loading time.
                        Ad flcpm = null;
                        for (Ad ad : it.ads) {
                            if (flcpm == null && !"dfp_redirect".equals(ad.sub_type)) {
                                flcpm = ad;
                            }
                            ad.setLoadingTime(System.currentTimeMillis() - requestStartTime);
                        }
                        // When that ad has a non-null flcpm value the list goes through
                        // getSingleAdObservable2, otherwise through getNetworkAdObservable; both
                        // get the neighboring URLs as their keyword list.
                        boolean flcpmSeen = flcpm != null && flcpm.flcpm != null;
                        if (flcpmSeen) {
                            return DfpAdHelper.INSTANCE.getSingleAdObservable2(
                                    it.ads,
                                    adWidth,
                                    adHeight,
                                    false,
                                    flintEnabled,
                                    false,
                                    adRequestOptions,
                                    outOfFeedAdKeywords,
                                    section,
                                    feedItem,
                                    placedAdCount + 1,
                                    brandKeys
                            );
                        } else {
                            return DfpAdHelper.getNetworkAdObservable(
                                    it.ads,
                                    adWidth,
                                    adHeight,
                                    false,
                                    flintEnabled,
                                    false,
                                    adRequestOptions,
                                    outOfFeedAdKeywords,
                                    section,
                                    feedItem,
                                    placedAdCount + 1,
                                    brandKeys
                            );
                        }
                    }
                })
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(new io.reactivex.rxjava3.functions.Action() {
                    // Same effect as clearAdRequest on the direct path: adRequest is cleared on
                    // completion, error or disposal.
                    @Override
                    public void run() {
                        adRequest = null;
                    }
                }).subscribeWith(createAdQueryCallback());

        // Tracking URLs of a carried impression are fired right after subscribing, not when the
        // response arrives.
        if (event == AdEventType.IMPRESSION
                && impressionTrackingUrls != null
                && !impressionTrackingUrls.isEmpty()) {
            fireTrackingUrls(impressionTrackingUrls);
        }
    }

    /**
     * Range of grouped-item indices where the next ad may go, used for brand-safety keys and
     * neighboring URLs. Null when brand safety is off or the clamped range is empty. Example:
     * lastAdPage 3, pacing 7, lastPageIndexShown 5, width 4 and 20 groups give start max(10, 5) +
     * 1 = 11 and end 14; with 8 groups the start drops to 8 - 4 = 4 and the end to 8, so (4, 8).
     */
    @Nullable
    private Pair<Integer, Integer> getAdInsertionRange(int groupedItemSize) {
        if (!AdHelper.isBrandSafetyEnabled(false)) {
            return null;
        }

        int adInsertionRange = AdHelper.getInsertionRangeFlipping();
        int startRange = Math.max(
                lastAdPage + getCurrentAdPacing(),
                lastPageIndexShown
        ) + 1;
        int endRange = startRange + adInsertionRange - 1;

        if (startRange > groupedItemSize) {
            log.debug("[Get Ad Insertion Range] ad insertion range start was beyond set of grouped items");
            startRange = Math.max(groupedItemSize - adInsertionRange, 0);
        }

        if (endRange > groupedItemSize) {
            log.debug("[Get Ad Insertion Range] ad insertion range end was beyond set of grouped items");
            endRange = groupedItemSize;
        }

        // A width of one makes end equal to start, so the result is null, as for any range whose
        // clamped end does not pass its start.
        return endRange - startRange > 0 ? new Pair<>(startRange, endRange) : null;
    }

    /**
     * Ad pacing for this feed, given the number of ads placed so far.
     */
    private int getCurrentAdPacing() {
        return computeAdPacing(feedSectionId, placedAdCount, false, feedItem != null);
    }

    /**
     * Looks up the list for the section's key in the native or regular pacing config and returns
     * the entry for the number of ads so far, repeating the last entry once adCount passes the
     * end. Example: list [3, 5, 7] with adCount 5 uses index 2 and returns 7; no section ID or no
     * list returns defaultAdPacing.
     */
    public static int computeAdPacing(String sectionId, int adCount, boolean isNativeStyleAd, boolean isDetails) {
        if (sectionId == null) {
            return defaultAdPacing;
        }

        String key = getPacingKey(sectionId, isDetails);
        Map<String, ?> adPacingMap = isNativeStyleAd ? ServiceConfig.getInstance().getAdPacingNGL() : ServiceConfig.getInstance().getAdPacing();
        // Unchecked cast: the config values for pacing keys are read as lists of integers.
        List<Integer> adPacing = (List<Integer>) adPacingMap.get(key);
        if (adPacing == null) {
            return defaultAdPacing;
        }

        if (adCount >= adPacing.size()) {
            adCount = adPacing.size() - 1;
        }

        return adPacing.get(adCount);
    }

    /**
     * The cover-stories section always uses the homefeed key; other sections use article when the
     * manager belongs to an item, and feed otherwise.
     */
    private static String getPacingKey(String sectionId, boolean isDetails) {
        if ("auth/flipboard/coverstories".equals(sectionId)) {
            return "homefeed";
        }

        return isDetails ? "article" : "feed";
    }

    /**
     * Shared consumer for every request path, fallback replacements included; it runs on the main
     * thread because each chain observes on it.
     */
    private EditionChangedEvent<AdHolder> createAdQueryCallback() {
        return new EditionChangedEvent<AdHolder>() {
            @Override
            public void onError(Throwable exception) {
                log.error("QUERY FAIL %s", exception.getMessage());
            }

            @Override
            public void onNext(AdHolder next) {
                // The ad's own min_items and min_pages values are overwritten with the current
                // pacing, so getNextAdToPlace and isAdReady wait that many counted pages.
                int adPacing = getCurrentAdPacing();
                next.ad.min_items_before_shown = adPacing;
                next.ad.min_pages_before_shown = adPacing;

                boolean setAdAsNextAd = false;
                Ad.Asset bestAsset = null;
                // A result is accepted only while nextAd is empty; one that arrives while a
                // non-native ad waits falls to the else branch below and is logged as unplaced.
                synchronized (AdManager.this) {
                    if (next.ad != null && nextAd == null) {
                        next.ad.setTime(System.currentTimeMillis());
                        // Only non-native ads are parked in nextAd, with their asset chosen now
                        // for the measured viewport; native ads are accepted without touching
                        // nextAd.
                        if (!next.ad.isNative()) {
                            //now compute best asset given current screen dimensions
                            Point viewportSize = viewportSizeProvider.getSize();
                            if (viewportSize.x == 0 || viewportSize.y == 0) {
                                //in case somehow the size hasn't been measured yet, assume full screen size
                                viewportSize.set(BottomSheetUtil.getScreenWidth(), BottomSheetUtil.getScreenHeight());
                            }
                            next.asset = next.ad.getBestAssetToDisplay(viewportSize.x, viewportSize.y, false);
                            nextAd = next;
                            bestAsset = next.asset;
                        }
                        setAdAsNextAd = true;
                    }
                }

                log.info("[AD-RECEIVED] Got an Ad: ad type=" + next.ad.ad_type + ", min_pages_before_shown=" + next.ad.min_pages_before_shown);

                // Listener calls and unplaced logging run outside the lock.
                if (setAdAsNextAd) {
                    if (next.ad.isNative()) {
                        // keep only one unseen native ad at a time
                        if (pendingNativeAd == null) {
                            // A native ad counts as placed as soon as it is delivered, so
                            // lastAdPlaced points at it before the user lands on it.
                            lastAdPlaced = next.ad;
                            pendingNativeAd = next.ad;
                            adListener.invoke(next);
                        } else {
                            // A second native ad that arrives while one is still unseen is
                            // reported as unplaced instead of delivered.
                            logImpressionNow(next.ad.getImpressionValue(), AdEventType.UNPLACED, next.ad.impression_tracking_urls, false, next.ad, null);
                        }
                    } else {
                        adListener.invoke(next);
                    }
                } else if (next.ad != null) {
                    //log unplaced ad
                    AdManager.logImpressionNow(next.ad.getImpressionValue(), AdManager.AdEventType.UNPLACED, next.ad.impression_tracking_urls, false, next.ad, null);
                }

                // Prefetches the chosen asset's image through ImageManager; native ads get no
                // asset here, so nothing is fetched for them.
                if (bestAsset != null) {
                    ImageManager.with(FlipboardManager.requireInstance().getContext())
                            .load(bestAsset.url)
                            .fetch();
                }
            }
        };
    }

    /**
     * Ad size in dp: the viewport width, and the viewport height minus one unit height, subtracted
     * in pixels before conversion. For example a 1920 px tall viewport with a 144 px unit height
     * converts 1776 px.
     */
    private Pair<Integer, Integer> getAdSize() {
        Point viewportSize = viewportSizeProvider.getSize();
        Context context = FlipboardManager.requireInstance().getContext();
        int unitHeightInPixels = FlipboardManager.requireInstance().getAppResources().getDimensionPixelSize(DrawableIds.unitHeight);
        int adWidth = BottomSheetUtil.pxToDp(viewportSize.x, context);
        int adHeight = BottomSheetUtil.pxToDp(viewportSize.y - unitHeightInPixels, context);

        return new Pair<>(adWidth, adHeight);
    }

    /**
     * Collects brand-safety targeting keys from the groups around the insertion range, from one
     * group before its start to its end inclusive, and marks each visited group as brand-safety
     * OK. With no groups or no range it returns empty sets and a null URL and flag.
     */
    private BrandSafetyTargetingKeys buildBrandSafetyParams(List<Group> groupedItems) {
        Set<String> brandSafetyTags = new HashSet<>();
        Set<String> brandSafetyKeywords = new HashSet<>();
        Set<String> brandSafetyDynamicTopics = new HashSet<>();
        Set<String> brandSafetyNeighboringArticlesUrls = new HashSet<>();
        String brandSafetyFirstPageUrl = null;

        Pair<Integer, Integer> adInsertionRange = null;
        if (groupedItems != null && !groupedItems.isEmpty()) {
            // The range is computed for size - 1 groups, so its end stays a valid index for the
            // inclusive loop below.
            adInsertionRange = getAdInsertionRange(groupedItems.size() - 1);
        }
        log.debug("[REQUEST-PREPARE] Gathering Brand Safety Tags, groupedItems " + ((groupedItems != null) ? groupedItems.size() : 0));

        Boolean clean = null;
        if (hasAdInsertionRange(groupedItems) && adInsertionRange != null) {
            log.debug("Brand Safety Ad insertion range {" + adInsertionRange.first + " , " + adInsertionRange.second + "}");

            // Starting one group early takes in the page just before the ad; for range (4, 8)
            // groups 3 to 8 are read.
            for (int i = (adInsertionRange.first > 0) ? adInsertionRange.first - 1 : 0;
                 i <= adInsertionRange.second; ++i) {
                Group group = groupedItems.get(i);
                group.isBrandSafetyOk = true;

                for (FeedItem item : group.getItems()) {
                    // Collect the targeting keys
                    brandSafetyTags.addAll(item.getBrandSafetyTags());
                    brandSafetyKeywords.addAll(item.getBrandSafetyKeywords());
                    brandSafetyDynamicTopics.addAll(item.getBrandSafetyAdjacentTopics());
                    brandSafetyNeighboringArticlesUrls.add(item.getSourceURL());

                    // The first page URL and the clean flag come from the first item read while no
                    // URL is set; clean is true when its tags include b:clean, false when it has
                    // other tags, and stays null when it has none. If that item's URL is null, the
                    // next item is read the same way.
                    if (brandSafetyFirstPageUrl == null) {
                        brandSafetyFirstPageUrl = item.getSourceURL();
                        if (!item.getBrandSafetyTags().isEmpty()) {
                            clean = item.getBrandSafetyTags().contains("b:clean");
                        }
                    }

                    log.debug(">>> Brand Safety page index " + i + " item: " + item.getStrippedTitle());
                }
            }
        }

        // Making the list of urls unique and filtering out nulls
        brandSafetyNeighboringArticlesUrls = brandSafetyNeighboringArticlesUrls.stream().filter(Objects::nonNull).collect(Collectors.toSet());

        return new BrandSafetyTargetingKeys(brandSafetyTags, brandSafetyKeywords, brandSafetyDynamicTopics, brandSafetyNeighboringArticlesUrls, brandSafetyFirstPageUrl, clean);
    }

    @NonNull
    private static Stream<FeedItem> streamItems(Group group) {
        return group.getItems().stream();
    }

    /**
     * Only drops null URLs; any non-null string passes.
     */
    private static boolean isValidUrl(String flipUrl) {
        return flipUrl != null;
    }

    /**
     * Source URLs of the items in the groups from one before the insertion range up to its end,
     * exclusive; empty when there are no groups or no range. For range (4, 8) this reads groups 3
     * to 7.
     */
    private List<String> getNeighboringUrls(List<Group> groupedItems) {
        if (groupedItems != null && !groupedItems.isEmpty()) {
            Pair<Integer, Integer> adInsertionRange = getAdInsertionRange(groupedItems.size());

            if (adInsertionRange == null) {
                return Collections.emptyList();
            }

            int startRange = adInsertionRange.first > 0 ? adInsertionRange.first - 1 : 0;
            int endRange = groupedItems.size() < adInsertionRange.second ? groupedItems.size() : adInsertionRange.second;

            log.debug(String.format("[Neighboring Urls] (Start Range: %d) (End Range: %d) (Grouped Items Size: %d)", startRange, endRange, groupedItems.size()));

            return groupedItems
                    .subList(startRange, endRange)
                    .stream()
                    .limit(endRange - startRange)
                    .flatMap(AdManager::streamItems)
                    .map(FeedItem::getSourceURL)
                    .filter(flipUrl -> isValidUrl(flipUrl))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * Opens an ad's click target. Market links and ads with deeplink_clicks get a view intent;
     * flipboard: links open a section, ask before adding one, or go through FlipboardUrlHandler;
     * web URLs open through LinkOpener. Unhandled flipboard: links and web URLs LinkOpener cannot
     * open end in ActivityIntents.openFallback, while a null URL or one matching no branch does
     * nothing.
     */
    public static void handleAdClick(final FlipboardActivity activity,
                                     final Section sourceSection,
                                     final Ad ad,
                                     final String redirectUrl) {
        // Validate URL
        if (redirectUrl != null) {
            // Deep link clicks and Market urls are opened with a view intent
            if (ad.deeplink_clicks || redirectUrl.startsWith("market:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                if (sourceSection != null) {
                    intent.putExtra("extra_origin_section_id", sourceSection.getRemoteId());
                }
                intent.putExtra("flipboard_nav_from", "advertisement");
                activity.startActivity(intent);
            } else if (redirectUrl.startsWith("flipboard:")) {
                final Uri uri = Uri.parse(redirectUrl);
                final String lastSegment = uri.getLastPathSegment();
                // Hosts are compared ignoring case and the section ID is the last path segment;
                // without one, showSection and addsection do nothing.
                if ("showSection".equalsIgnoreCase(uri.getHost())) {
                    if (!TextUtils.isEmpty(lastSegment)) {
                        String title = uri.getQueryParameter("title");
                        String image = uri.getQueryParameter("imageURL");
                        String referringSurface = uri.getQueryParameter("referrer");
                        // The referrer query parameter overrides the referring surface, which
                        // defaults to advertisement.
                        if (TextUtils.isEmpty(referringSurface)) {
                            referringSurface = "advertisement";
                        }
                        SectionLauncher.fromSectionWithAd(lastSegment, null, title, "flipboard", image, ad, sourceSection).open(activity, referringSurface);
                    }
                } else if ("addsection".equalsIgnoreCase(uri.getHost())) {
                    // Prompt the user to validate adding a section from an ad click
                    if (!TextUtils.isEmpty(lastSegment)) {
                        AlertDialogFragment dialog = new AlertDialogFragment();
                        dialog.setTitle(activity.getString(StringRes.addSectionTitle));
                        String title = uri.getQueryParameter("title");
                        if (TextUtils.isEmpty(title)) {
                            dialog.setMessage(activity.getString(StringRes.addSectionMessage));
                        } else {
                            dialog.setMessage(MessageFormatter.format(activity.getString(StringRes.addSectionMessageWithTitle), title));
                        }
                        dialog.setPositiveButton(StringRes.addSectionConfirm);
                        dialog.setNegativeButton(StringRes.addSectionCancel);
                        // The section is added only when the user confirms; cancelling does
                        // nothing.
                        dialog.setCallback(new DialogCallback() {
                            @Override
                            public void onConfirm(androidx.fragment.app.DialogFragment fragment) {
                                FlipboardUrlHandler.addSectionFromUrl(activity, uri);
                            }
                        });
                        dialog.show(activity, "ad_follow_section");
                    }
                } else {
                    boolean handled = FlipboardUrlHandler.handleUrl(activity, uri, "advertisement", null);
                    if (!handled) {
                        ActivityIntents.openFallback(activity, redirectUrl, ad, sourceSection);
                    }
                }
            } else if (Patterns.WEB_URL.matcher(redirectUrl).matches()) {
                // Web URLs are first checked with LinkOpener.canOpen using the fixed flags below;
                // the callback given to open also falls back to openFallback.
                boolean isInternalUrl = LinkOpener.canOpen(
                        redirectUrl,
                        false,
                        null,
                        null,
                        false,
                        false,
                        false,
                        true);
                if (isInternalUrl) {
                    LinkOpener.open(redirectUrl,
                            activity,
                            sourceSection,
                            null,
                            "advertisement",
                            false,
                            false,
                            new kotlin.jvm.functions.Function0<kotlin.Unit>() {
                                @Override
                                public kotlin.Unit invoke() {
                                    ActivityIntents.openFallback(activity, redirectUrl, ad, sourceSection);
                                    // Returning null satisfies the Kotlin Function0<Unit>
                                    // signature from Java.
                                    return null;
                                }
                            });
                } else {
                    ActivityIntents.openFallback(activity, redirectUrl, ad, sourceSection);
                }
            }
        }
    }

    private boolean hasAdInsertionRange(List<Group> groupedItems) {
        return (groupedItems != null && !groupedItems.isEmpty() ? getAdInsertionRange(groupedItems.size()) : null) == null || groupedItems != null;
    }

    public int getLastAdPage() {
        return lastAdPage;
    }

    public int getLastPageIndexShown() {
        return lastPageIndexShown;
    }

    public int getPagesShownSinceLastAd() {
        return pagesShownSinceLastAd;
    }

    /**
     * Formats one asset as its name and text, for the crash report when open measurement cannot be
     * obtained.
     */
    private static String formatAssetLabel(NativeCustomFormatAd ad, String it) {
        return String.format("%s : %s", it, ad.getText(it));
    }

    /**
     * Passed to doFinally on the direct DFP path.
     */
    private void clearAdRequest() throws Throwable {
        adRequest = null;
    }

    /**
     * Placed ads keyed by page * 2; ads without an asset take the key just before their page.
     */
    static class AdSlotMap {
        /**
         * Keys are doubled page indices, so an assetless ad at page p sorts at 2p - 1, between
         * pages p - 1 and p; a second holder put at the same key replaces the first.
         */
        private TreeMap<Integer, AdHolder> adsByPosition = new TreeMap<>();

        /**
         * Ads strictly between the two pages on the doubled keys, with the arguments in either
         * order. Example: from 2 to 5 covers keys 5 to 9, which are the ads with assets on pages 3
         * and 4 and assetless ads on pages 3, 4 and 5, but nothing on page 2 and no asset ad on
         * page 5. Returns a live view of the map, not a copy.
         */
        public Collection<AdHolder> between(int from, int to) {
            NavigableMap<Integer, AdHolder> map;
            if (to > from) {
                map = adsByPosition.subMap(from * 2, false, to * 2, false);
            } else {
                map = adsByPosition.subMap(to * 2, false, from * 2, false);
            }
            return map.values();
        }

        public void put(int page, AdHolder holder) {
            if (holder.asset == null) {
                adsByPosition.put(page * 2 - 1, holder);
            } else {
                adsByPosition.put(page * 2, holder);
            }
        }
    }

    /**
     * Counts an ad as shown only when it lies more than one page past lastAdPage; native ads use
     * the landed page, others their stored page. Example: with lastAdPage 3 an ad at page 4
     * changes nothing, while one at page 5 runs the callback and sets lastAdPage to 5, or to 4 for
     * a no-ad. lastAdPage moves even when the callback is null.
     */
    private void maybeMarkAdShown(Ad ad, int landedPageIndex, kotlin.jvm.functions.Function1<Ad, kotlin.Unit> callback) {
        int adPage = ad.isNative() ? landedPageIndex : ad.getPage();
        if (adPage > lastAdPage + 1) {
            if (callback != null) {
                callback.invoke(ad);
            }
            lastAdPage = ad.isNoAd() ? adPage - 1 : adPage;
        }
    }

    /**
     * Main entry for page changes. It logs ads jumped over as skipped, counts pages since the last
     * ad, decides under the lock whether to fetch the next ad, then either starts that request
     * with the landed ad's impression attached or logs the impression alone. Does nothing until
     * reset has enabled ads.
     */
    public void onPageLanded(final int landedPageIndex, Ad landedAd, int itemsOnPage, final FlipboardActivity activity, final List<String> webNeighboringUrls, List<Group> groupedItems, kotlin.jvm.functions.Function1<Ad, kotlin.Unit> callback) {
        if (!adsEnabled) {
            return;
        }

        // Jumping from page 2 to 5 logs every slotted ad in between as skipped and counts it in
        // placedAdCount, which moves pacing forward.
        for (AdHolder holder : adSlots.between(lastLandedIndex, landedPageIndex)) {
            maybeMarkAdShown(holder.ad, landedPageIndex, callback);
            String impressionValueId = holder.ad.getImpressionValue();
            logImpressionNow(impressionValueId, AdEventType.SKIPPED, holder.ad.impression_tracking_urls, false, holder.ad, null);
            placedAdCount++;
        }

        // The landed ad counts in placedAdCount only when a callback is given.
        if (callback != null && landedAd != null) {
            maybeMarkAdShown(landedAd, landedPageIndex, callback);
            placedAdCount++;
        }

        // The fetch threshold is the pacing less the ad-prep count, and an ad-prep value of -1
        // makes it 0 so the fetch follows right after landing on an ad. Example: pacing 7 and prep
        // 2 give clamp(5, 0, 7); prep -1 gives 0.
        final int minPagesBeforeShown = getCurrentAdPacing();
        int adPrepFlipping = AdHelper.getAdPrepFlipping();
        // -1 means not set; the skip-reset branch sets 0 so the request carries no minimum, and
        // otherwise the fetch uses pagesShownSinceLastAd.
        int pagesSinceLastAd = -1;
        int minPagesBeforeShownToFetchAd = adPrepFlipping == -1 ? 0 : CommonUtils.clamp(minPagesBeforeShown - adPrepFlipping, 0, minPagesBeforeShown);

        boolean fetchNextAd;
        synchronized (this) {
            lastLandedIndex = landedPageIndex;

            boolean doFetchNextAd = false;
            if (landedAd != null) {
                if (landedAd == pendingNativeAd) {
                    pendingNativeAd = null;
                    log.debug("landed on ad, making it no longer unseen: %s", landedAd);
                }

                // The previous ad counts as landed when nothing has been counted since reset, or
                // when the counted pages have reached its page.
                final boolean isPrevAdLanded = lastAdPlaced != null && (lastPageIndexShown == -1 || lastPageIndexShown >= lastAdPlaced.getPage());

                // Keeps one ad in flight: no waiting ad, no running request, no unseen native ad
                // and no deferred fetch. Landing on the ad restarts the page count from this page.
                if (nextAd == null && adRequest == null && isPrevAdLanded && pendingNativeAd == null && !pendingFetchAd) {
                    log.info("landed last ad at index %s, minPagesShownToFetchAd %s", landedPageIndex, minPagesBeforeShownToFetchAd);
                    if (minPagesBeforeShownToFetchAd == 0) {
                        doFetchNextAd = true;
                    } else {
                        pendingFetchAd = true;
                    }
                    pagesShownSinceLastAd = 0;
                    itemsShownSinceLastAd = 0;
                    lastPageIndexShown = landedPageIndex;
                }
            } else {
                // Only forward landings past the highest counted page add to the counts; after
                // page 5, landing on 4 adds nothing and landing on 6 adds one page.
                if (lastPageIndexShown < 0 || landedPageIndex > lastPageIndexShown) {
                    pagesShownSinceLastAd++;
                    itemsShownSinceLastAd += itemsOnPage;
                    lastPageIndexShown = landedPageIndex;
                }
                if (nextAd == null && adRequest == null && pendingNativeAd == null) {
                    // Before the first ad, landing on any page fetches unless the config disables
                    // it; in that case reset made the first request instead.
                    if (lastAdPlaced == null && !ServiceConfig.getInstance().getDisableRenderRateFlipBeforeFirstAd()) {
                        // Landed on anything less than an ad before the first ad has ever been seen
                        log.info("landed on first flip");
                        doFetchNextAd = true;
                    } else if (pendingFetchAd) {
                        if (pagesShownSinceLastAd >= minPagesBeforeShownToFetchAd) {
                            doFetchNextAd = true;
                        }
                    } else if (lastAdPlaced != null && landedPageIndex >= lastAdPlaced.getPage()) {
                        log.info("resetting page counting because we skipped past last ad, page index %s, minPagesShownToFetchAd=%s", landedPageIndex, minPagesBeforeShownToFetchAd);
                        pagesShownSinceLastAd = 1;
                        itemsShownSinceLastAd = itemsOnPage;
                        lastPageIndexShown = landedPageIndex;
                        if (minPagesBeforeShownToFetchAd <= 1) {
                            doFetchNextAd = true;
                        } else {
                            pendingFetchAd = true;
                        }
                        pagesSinceLastAd = 0;
                    }
                }
            }
            // fetchBlocked is unboxed here, so it must never be set to null.
            fetchNextAd = doFetchNextAd && !fetchBlocked && hasAdInsertionRange(groupedItems);
        }

        log.info("landed on page index=%s landedOnAd=%s, fetchNextAd=%s, pendingFetchAd=%s, pagesShownSinceLastAd=%s lastPageIndexShown=%s, groupedItems %s, itemsShownSinceLastAd=%s unseenNativeAd=%s nextAdToPlace=%s",
                landedPageIndex,
                landedAd != null,
                fetchNextAd,
                pendingFetchAd,
                pagesShownSinceLastAd,
                lastPageIndexShown,
                groupedItems != null ? groupedItems.size() : 0,
                itemsShownSinceLastAd,
                pendingNativeAd != null ? "true" : "false",
                nextAd != null ? nextAd.ad : null);

        AdEventType eventType = AdEventType.IMPRESSION;
        // VAST, MRAID and DFP custom template ads log their own impressions
        boolean shouldLogImpression = landedAd != null
                && (landedAd.item == null
                || (landedAd.item.getVAST() == null && landedAd.item.isMraidAd() == false && landedAd.item.isMraidAdx() == false && landedAd.item.getDfpNativeCustomTemplateAd() == null));

        // Cleared outside the lock because a fetch starts now.
        if (fetchNextAd) {
            pendingFetchAd = false;
            if (pagesSinceLastAd < 0) {
                pagesSinceLastAd = pagesShownSinceLastAd;
            }
            // On the Flint path the landed ad's impression rides on the request as its event and
            // requestAdsForPage marks it logged; trackAdEvent records the analytics event
            // separately.
            if (shouldLogImpression) {
                requestAdsForPage(false, landedPageIndex, landedAd, pagesSinceLastAd, eventType, webNeighboringUrls, groupedItems);
                trackAdEvent(landedAd, eventType);
            } else {
                requestAdsForPage(false, landedPageIndex, null, pagesSinceLastAd, eventType, webNeighboringUrls, groupedItems);
            }
            // Debug toast shown only when its preference is on.
            if (FlipboardManager.requireInstance().getPrefs().getBoolean("pref_key_enable_ad_fetch_toast", false)) {
                CustomToast.show(activity, "Fetching next ad after " + pagesShownSinceLastAd + " pages since last ad, Ad Prep=" + adPrepFlipping + " Ad Pacing=" + minPagesBeforeShown);
            }
        } else if (shouldLogImpression) {
            logImpressionNow(landedAd.getImpressionValue(), eventType, landedAd.impression_tracking_urls, false, landedAd, null);
        }
    }

    /**
     * Returns the next ad to place, or null if none is ready.
     */
    public synchronized AdHolder getNextAdToPlace(int currentPageIndex, List<String> webNeighboringUrls, List<Group> groupedItems) {
        // Hands out nextAd only when isAdReady passes, the ad has not expired, enough pages are
        // counted and its stored page is not beyond the next page; otherwise returns null.
        if (adsEnabled && !adsPaused) {
            log.debug("next ad %s, currentPageIndex=%s", nextAd != null, currentPageIndex);

            if (isAdReady()) {
                AdHolder adToPlace = nextAd;
                Ad discardedAd = null;
                // Example: current page 4 and lastPageIndexShown 6 give next page 7, which becomes
                // the ad's page.
                int nextPage = Math.max(currentPageIndex, lastPageIndexShown) + 1;
                if (adToPlace != null) {
                    long now = System.currentTimeMillis();
                    // An expired ad gets here because isAdReady also returns true for expired ads;
                    // it is dropped and a new request reports it as unplaced.
                    if (adToPlace.ad.isExpired(now)) {
                        nextAd = null;
                        discardedAd = adToPlace.ad;
                        log.info("nextAdToPlace: discarding expired ad, %s ms ago", now - adToPlace.ad.getTime());
                    } else if (pagesShownSinceLastAd >= adToPlace.ad.min_pages_before_shown && adToPlace.ad.getPage() <= nextPage) {
                        log.info("next ad at page index=%s lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s",
                                nextPage,
                                lastPageIndexShown,
                                pagesShownSinceLastAd,
                                itemsShownSinceLastAd);
                        adToPlace.ad.setPage(nextPage);
                        // An ad with brand-safety keys stays in nextAd, outside the slot map, and
                        // placement pauses; placeAd later registers it and setPaused(false)
                        // resumes, or replaceWithFallbackAd drops it.
                        if (adToPlace.brandSafetyKeys != null) {
                            // pause placing further ads while this one is pending
                            setPaused(true);
                        } else {
                            nextAd = null;
                            lastAdPlaced = adToPlace.ad;
                            adSlots.put(nextPage, adToPlace);
                        }
                        return adToPlace;
                    }
                }

                // An expired ad was discarded, request a new one
                if (discardedAd != null) {
                    log.debug("No unplaced ad, trying to get a new one");
                    // The discarded ad is passed as unplacedAd, so its unplaced event rides on the
                    // new request unless already logged.
                    requestAdsForPage(false, currentPageIndex, discardedAd, pagesShownSinceLastAd, AdEventType.UNPLACED, webNeighboringUrls, groupedItems);
                }
            }
        }

        return null;
    }

    /**
     * @param currentPageIndex    Page index to request the first ad for
     * @param pagesSinceLastAd    Pages shown since the last ad
     * @param itemsSinceLastAd    Items shown since the last ad
     * @param webNeighboringUrls  Neighboring article urls
     * @param rankedFeedGroupList Grouped feed items
     */
    public void reset(
            int currentPageIndex,
            int pagesSinceLastAd,
            int itemsSinceLastAd,
            List<String> webNeighboringUrls,
            List<Group> rankedFeedGroupList) {

        // Runs while adsEnabled still holds its old value, so a waiting ad is logged as unplaced
        // or a running request is disposed; on the first reset adsEnabled is still false and
        // nothing happens.
        discardPendingAd();
        log.debug("Reinit ad manager");
        nextAd = null;
        pendingNativeAd = null;
        pendingFetchAd = false;
        pagesShownSinceLastAd = pagesSinceLastAd;
        itemsShownSinceLastAd = itemsSinceLastAd;
        // All placement state restarts; only the page and item counts come from the caller.
        lastPageIndexShown = -1;
        lastAdPlaced = null;
        lastAdPage = -1;
        adRequest = null;

        lastLandedIndex = -1;
        placedAdCount = 0;

        adSlots = new AdSlotMap();

        // Ads stay off when the preference disables them or touch exploration is on.
        adsEnabled = FlipboardManager.requireInstance().getPrefs().getBoolean("pref_key_enable_ads", true);
        if (touchExplorationEnabled == null) {
            touchExplorationEnabled = ((AccessibilityManager) FlipboardManager.requireInstance().getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled();
        }
        adsEnabled &= !touchExplorationEnabled;

        // With the before-first-ad fetch disabled in config, the first request is made here with
        // setFetchBlock true, which is sent as clearFetchBlock, and no event; otherwise
        // onPageLanded makes it on the first landing.
        boolean shouldInitialFetchAd = adsEnabled && ServiceConfig.getInstance().getDisableRenderRateFlipBeforeFirstAd();
        if (shouldInitialFetchAd) {
            requestAdsForPage(true, currentPageIndex, null, pagesSinceLastAd, null, webNeighboringUrls, rankedFeedGroupList);
        }
    }

    // Pauses or resumes ad placement
    public synchronized void setPaused(boolean paused) {
        // Synchronized to match getNextAdToPlace, which reads the flag under the same lock.
        this.adsPaused = paused;
    }

    /**
     * An ad is fetched and ready to be shown
     */
    public boolean isAdReady() {
        // Not synchronized; nextAd is read once into a local. An expired ad also counts as ready
        // so getNextAdToPlace can discard it and request another.
        if (!adsEnabled) {
            return false;
        }

        AdHolder holder = nextAd;
        if (holder == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        return holder.ad.isExpired(now) || pagesShownSinceLastAd >= holder.ad.min_pages_before_shown;
    }

    /**
     * Files the holder in the slot map under the page stored in its ad, which getNextAdToPlace
     * set, and clears nextAd; adsPaused is left as it is.
     */
    public void placeAd(AdHolder ad) {
        nextAd = null;
        lastAdPlaced = ad.ad;
        adSlots.put(lastAdPlaced.getPage(), ad);
    }

    /**
     * Replaces the given ad with its fallback ad, or with a no-ad if it has none.
     */
    @SuppressLint("CheckResult")
    public void replaceWithFallbackAd(AdHolder adHolder, int pageIndex, List<Group> groups) {
        // Both pending slots are cleared first so the query callback accepts the replacement. This
        // request is not kept in adRequest, so discardAd and destroy do not cancel it, and its
        // disposable is not kept, which the lint suppression covers.
        pendingNativeAd = null;
        nextAd = null;

        // The fallback is resolved with zero sizes, no section, no neighboring URLs and no
        // brand-safety keys.
        if (adHolder.fallbackAd != null) {
            log.debug("> Replacing it with the Flint backup Ad");
            adHolder.fallbackAd.impressionReason = "brand_safety_flint_ad";
            List<Ad> ads = new ArrayList<>();
            ads.add(adHolder.fallbackAd);
            DfpAdHelper.getNetworkAdObservable(
                            ads,
                            0,
                            0,
                            false,
                            flintEnabled,
                            false,
                            adRequestOptions,
                            Collections.emptyList(),
                            null,
                            feedItem,
                            placedAdCount + 1,
                            null)
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(createAdQueryCallback());
        } else {
            log.debug("> Replacing it with a no-ad");
            List<Ad> ads = new ArrayList<>();
            // Without a fallback, the holder's own ad is rewritten in place as a no-ad with a
            // dropped reason and sent through the same path.
            adHolder.ad.ad_type = "no-ad";
            adHolder.ad.item = null;
            adHolder.ad.impressionReason = "brand_safety_dropped";
            ads.add(adHolder.ad);
            DfpAdHelper.getNetworkAdObservable(
                            ads,
                            0,
                            0,
                            false,
                            flintEnabled,
                            false,
                            adRequestOptions,
                            Collections.emptyList(),
                            null,
                            feedItem,
                            placedAdCount + 1,
                            null)
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(createAdQueryCallback());
        }
    }

    public void discardPendingAd() {
        // Drops the waiting ad and logs it as unplaced without asking for another; with no waiting
        // ad it disposes a running request.
        discardAd(-1, false, null);
    }

    /** Stops this manager for good: drops the unplaced ad, cancels the pending request and places no more ads. */
    public void destroy() {
        // Runs before adsEnabled is cleared, because discardAd does nothing once ads are off.
        discardPendingAd();
        synchronized (this) {
            if (adRequest != null) {
                adRequest.dispose();
                adRequest = null;
            }
            adsEnabled = false;
        }
    }
    /**
     * Handles either the waiting ad or a running request, never both, and does nothing while ads
     * are off. With fetchPendingDiscardedAd true a new request follows, carrying the discarded
     * ad's unplaced event; otherwise the discarded ad is logged as unplaced on its own.
     */
    public void discardAd(final int currentPageIndex, final boolean fetchPendingDiscardedAd, List<String> webNeighboringUrls) {
        if (!adsEnabled) {
            return;
        }
        AdHolder discardedAd = null;
        boolean isRequestInProgress = false;
        synchronized (this) {
            if (nextAd != null) {
                discardedAd = nextAd;
                nextAd = null;
            } else if (adRequest != null) {
                // cancel the pending ad request
                isRequestInProgress = true;
                // Disposing runs the doFinally actions of either path, which clear adRequest.
                adRequest.dispose();
            }
        }
        if (discardedAd != null) {
            log.debug("Discarding unplaced ad, replacing: " + fetchPendingDiscardedAd);
            if (fetchPendingDiscardedAd) {
                requestAdsForPage(false, currentPageIndex, discardedAd.ad, pagesShownSinceLastAd, AdEventType.UNPLACED, webNeighboringUrls, null);
            } else {
                // log the discarded ad as unplaced
                AdManager.logImpressionNow(discardedAd.ad.getImpressionValue(), AdEventType.UNPLACED, discardedAd.ad.impression_tracking_urls, false, discardedAd.ad, null);
            }
        } else if (fetchPendingDiscardedAd && isRequestInProgress) {
            log.info("discarding in progress ad");
            // A request disposed mid-flight has no ad, so the new request passes a null unplacedAd
            // and carries no event.
            requestAdsForPage(false, currentPageIndex, null, pagesShownSinceLastAd, AdEventType.UNPLACED, webNeighboringUrls, null);
        } else {
            log.debug("no ad to discard");
        }
    }

    /**
     * Entry point for every new request. It builds brand-safety keys and neighboring URLs from the
     * groups, then takes the direct DFP path on non-phone devices with the debug preference on, or
     * the Flint path. Only the Flint path attaches an unplaced ad's impression value, event and
     * tracking URLs, once, marking that ad as logged.
     */
    private synchronized void requestAdsForPage(boolean setFetchBlock, int currentPageIndex, Ad unplacedAd, int minPagesBeforeShown, AdEventType unplacedEvent, List<String> webNeighboringUrls, List<Group> groupedItems) {
        BrandSafetyTargetingKeys brandSafetyParams = buildBrandSafetyParams(groupedItems);
        log.debug("Brand Safety Tags " + brandSafetyParams.getTags().toString() + " Keywords:" + brandSafetyParams.getKeywords().toString() + " Adjacent topics:" + brandSafetyParams.getAdjacentTopics().toString());

        List<String> outOfFeedAdKeywords = getNeighboringUrls(groupedItems);
        log.debug("[Neighboring URLs] " + outOfFeedAdKeywords);

        String impressionValue = null;
        AdEventType adEvent = null;
        List<String> impressionTrackingUrls = null;
        boolean enableDirectRequestForDFP = FlipboardManager.requireInstance().getPrefs().getBoolean("pref_key_enable_dfp_direct_request", false);
        if (FlipboardManager.requireInstance().isNotPhone() && enableDirectRequestForDFP) {
            requestDfpAd(brandSafetyParams, outOfFeedAdKeywords);
        } else {
            if (unplacedAd != null && !unplacedAd.impressionLogged) {
                impressionValue = unplacedAd.getImpressionValue();
                adEvent = unplacedEvent;
                impressionTrackingUrls = unplacedAd.impression_tracking_urls;
                unplacedAd.impressionLogged = true;
            }

            requestFlintAd(
                    setFetchBlock,
                    currentPageIndex,
                    impressionValue,
                    minPagesBeforeShown,
                    adEvent,
                    impressionTrackingUrls,
                    webNeighboringUrls,
                    brandSafetyParams,
                    outOfFeedAdKeywords
            );
        }
    }

    public enum AdEventType {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

        /**
         * Event name sent to AdService with impressions and with ad requests that carry an event.
         */
        public final String key;

        AdEventType(String json) {
            this.key = json;
        }
    }

    /**
     * Maps each event type to an analytics event name and logs it with the ad type as
     * content_type.
     */
    private static void trackAdEvent(Ad ad, AdEventType eventType) {
        String eventName = null;
        switch (eventType) {
            case IMPRESSION:
                eventName = "see_ad";
                break;
            case SKIPPED:
                eventName = "skipped_ad";
                break;
            case UNPLACED:
                eventName = "unplaced_ad";
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putString("content_type", ad.ad_type);
        FlipboardManager.requireInstance().getFirebaseAnalytics().logEvent(eventName, bundle);
    }

    /**
     * Empty entries are skipped; every other URL is fired through the feed fetcher for the current
     * user.
     */
    public static void fireTrackingUrls(List<String> urlStrings) {
        for (String urlString : urlStrings) {
            if (TextUtils.isEmpty(urlString)) {
                continue;
            }
            User2 user = FlipboardManager.requireInstance().getCurrentUser();
            FlipboardManager.requireInstance().getFeedFetcher().fireTrackingUrl(user, urlString);
        }
    }

    /**
     * Performs the click on the native custom format ad, if any, and logs the ad click.
     */
    public static void performAdClick(String viewId, List<String> trackingUrls, Ad ad, NativeCustomFormatAd dfpAd, String assetName, boolean redirectionOverrideOnServer) {
        // We need to be on main thread for it.
        if (dfpAd != null) {
            // Only the custom format click is posted to the UI thread; logAdClick below runs at
            // once on the calling thread without waiting for it.
            BottomSheetUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dfpAd.performClick(assetName);
                }
            });
        }

        AdManager.logAdClick(viewId, trackingUrls, ad, redirectionOverrideOnServer);
    }

    /**
     * Always records a local usage event; sends a server event only when the config allows it and
     * a view ID is present; then fires tracking URLs, posts to seenAds and logs click_ad, which
     * goes out even for a null ad, without content type.
     */
    public static void logAdClick(String viewId, List<String> trackingUrls, Ad ad, boolean redirectionOverrideOnServer) {
        // log ad click
        log.info("logging ad click");

        // always track local
        UsageEvents.adClick(ad);

        if (ServiceConfig.getInstance().getSendAdUsageEventsToFlint()) {
            if (!TextUtils.isEmpty(viewId)) {
                // Fire-and-forget; a failure is only logged.
                AdService.fetchAdByValue(viewId, System.currentTimeMillis(), redirectionOverrideOnServer)
                        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                        .subscribe(new EditionChangedEvent<FlintObject>() {
                            @Override
                            public void onError(Throwable exception) {
                                log.warn("ad click request failed with error: %s", exception.getMessage());
                            }
                        });
            }
        }

        if (trackingUrls != null && !trackingUrls.isEmpty()) {
            fireTrackingUrls(trackingUrls);
        }

        if (ad != null) {
            seenAds.post(ad);
        }

        Bundle bundle = new Bundle();
        if (ad != null) {
            bundle.putString("content_type", ad.ad_type);
        }
        FlipboardManager.requireInstance().getFirebaseAnalytics().logEvent("click_ad", bundle);
    }

    /**
     * Logs an event at most once per ad, guarded by impressionLogged. A custom template impression
     * is recorded with the ad SDK on the main thread and starts open measurement on the given
     * view. With an impression value the event then goes to local usage, to AdService when
     * configured, to tracking URLs for impressions, and to analytics.
     */
    private static void logImpression(String impressionValue, long now, AdEventType event, List<String> impressionTrackingUrls,
                                      boolean sendLastSeenWithLogs, Ad ad, final View view) {
        if (ad.impressionLogged) {
            return;
        }

        if (ad.item != null && ad.item.getDfpNativeCustomTemplateAd() != null && event == AdEventType.IMPRESSION) {
            // Marked before the main-thread work runs, so a second call returns at the first
            // check.
            ad.impressionLogged = true;
            NativeCustomFormatAd dfpAd = ad.item.getDfpNativeCustomTemplateAd();
            FlipboardManager.requireInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    ad.item.getDfpNativeCustomTemplateAd().recordImpression();
                }
            });

            // Open measurement is not started for the "11863818" custom format
            if (dfpAd != null && !"11863818".equals(dfpAd.getCustomFormatId())) {
                NativeCustomFormatAd.DisplayOpenMeasurement measurement = null;
                // Getting the measurement can throw; the failure is recorded with the ad's asset
                // names and texts and its format ID, and measurement stays null so nothing starts.
                try {
                    measurement = dfpAd.getDisplayOpenMeasurement();
                } catch (Exception e) {
                    String assets = dfpAd.getAvailableAssetNames()
                            .stream()
                            .map(it -> formatAssetLabel(dfpAd, it))
                            .collect(Collectors.joining("-"));
                    CrashReporter.recordException(e, String.format("%s - %s", assets, dfpAd.getCustomFormatId()));
                }

                // Measurement starts only when a view is given.
                if (measurement != null && view != null) {
                    measurement.setView(view);
                    measurement.start();
                }
            }
        }

        // Without an impression value only analytics is logged, and only when the template branch
        // above just marked the ad; any other ad returns unmarked.
        if (impressionValue == null) {
            if (ad.impressionLogged) {
                trackAdEvent(ad, event);
            }
            return;
        }

        // Marked before sending, so a repeated call stops at the first check even if sending
        // fails.
        ad.impressionLogged = true;

        // always log locally
        UsageEvents.trackAdInventory(ad, impressionValue, event, (view != null) ? view.getContext() : FlipboardManager.requireInstance().getContext());

        if (ServiceConfig.getInstance().getSendAdUsageEventsToFlint()) {
            AdService.fetchAdByEvent(impressionValue, (event != null) ? event.key : null, now, sendLastSeenWithLogs, ad.impressionReason)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .subscribe(new EditionChangedEvent<FlintObject>() {
                        @Override
                        public void onError(Throwable exception) {
                            log.error("IMPRESSION FAIL %s", exception.getMessage());
                        }
                    });
        }

        // Only impression events fire tracking URLs; skipped and unplaced events fire none.
        if (event == AdEventType.IMPRESSION
                && impressionTrackingUrls != null
                && !impressionTrackingUrls.isEmpty()) {
            fireTrackingUrls(impressionTrackingUrls);
        }

        trackAdEvent(ad, event);
    }

    public static void logImpressionNow(String impressionValue, AdEventType event, List<String> impressionTrackingUrls, boolean sendLastSeenWithLogs, Ad ad, View view) {
        logImpression(impressionValue, System.currentTimeMillis(), event, impressionTrackingUrls, sendLastSeenWithLogs, ad, view);
    }

    /**
     * Sends one metric to AdService and optionally posts the ad to seenAds. A null or empty
     * impression value sends nothing and also skips the seenAds post; the clean flag goes as 1, 0
     * or null.
     */
    private static void sendAdMetric(String impressionValue, long now, long loadingTime, Integer pages, Ad ad, boolean markAdAsSeen, Integer rank, Boolean clean, boolean asyncLoaded) {
        if (TextUtils.isEmpty(impressionValue)) {
            return;
        }
        log.info("logging ad metric: " + impressionValue);

        // Fire-and-forget; a failure is only logged.
        AdService.logAdMetric(impressionValue, loadingTime, now, pages, rank, clean != null ? (clean ? 1 : 0) : null, asyncLoaded)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .subscribe(new EditionChangedEvent<FlintObject>() {
                    @Override
                    public void onError(Throwable exception) {
                        log.error("IMPRESSION FAIL %s", exception.getMessage());
                    }
                });

        if (markAdAsSeen && ad != null) {
            seenAds.post(ad);
        }
    }

    public static void logAdMetricNoCleanFlag(String impressionValue, Ad ad, boolean markAdAsSeen, boolean asyncLoaded) {
        // Same as logAdMetric with no clean flag.
        logAdMetric(impressionValue, ad, markAdAsSeen, null, asyncLoaded);
    }

    /**
     * Current time, zero loading time, no page count and no rank.
     */
    public static void logAdMetric(String impressionValue, Ad ad, boolean markAdAsSeen, Boolean clean, boolean asyncLoaded) {
        sendAdMetric(impressionValue, System.currentTimeMillis(), 0, null, ad, markAdAsSeen, null, clean, asyncLoaded);
    }

    /**
     * Like logAdMetric but with a measured loading time.
     */
    public static void logAdMetricWithLoadingTime(String impressionValue, long loadingTime, Ad ad, boolean markAdAsSeen, Boolean clean, boolean asyncLoaded) {
        sendAdMetric(impressionValue, System.currentTimeMillis(), loadingTime, null, ad, markAdAsSeen, null, clean, asyncLoaded);
    }

    /**
     * No ad is passed, so nothing is posted to seenAds; carries page count and rank.
     */
    public static void logAdMetricWithRank(String impressionValue, long loadingTime, Integer pages, Integer rank, boolean asyncLoaded) {
        sendAdMetric(impressionValue, System.currentTimeMillis(), loadingTime, pages, null, false, rank, null, asyncLoaded);
    }

    public static void logBasicAdMetric(String impressionValue, Ad ad, boolean markAdAsSeen, boolean asyncLoaded) {
        // Same as logAdMetricNoCleanFlag.
        logAdMetricNoCleanFlag(impressionValue, ad, markAdAsSeen, asyncLoaded);
    }

    public static void logAdMetricWithValues(String impressionValue, long duration, Integer pages, Integer rank, boolean asyncLoaded) {
        // Same as logAdMetricWithRank, with the duration as loading time.
        logAdMetricWithRank(impressionValue, duration, pages, rank, asyncLoaded);
    }

    /** Reports that the ad was found brand-unsafe: its metric is sent flagged as not clean. */
    public static void submitAdUnsafeEvent(String impressionValue, Ad ad, boolean markAdAsSeen, boolean asyncLoaded) {
        logAdMetric(impressionValue, ad, markAdAsSeen, false, asyncLoaded);
    }

    public static void logTimedAdMetric(String impressionValue, long duration, Ad ad, boolean markAdAsSeen, Boolean clean, boolean asyncLoaded) {
        // Same as logAdMetricWithLoadingTime, with the duration as loading time.
        sendAdMetric(impressionValue, System.currentTimeMillis(), duration, null, ad, markAdAsSeen, null, clean, asyncLoaded);
    }

    /**
     * For an item view: feedItem is kept, so pacing uses the article key, or homefeed for the
     * cover-stories section, and the Flint request sends the item's partner ID and source domain.
     */
    public static AdManager createForItem(String sectionId, FeedItem feedItem, ViewportSizeProvider viewportSizeProvider, kotlin.jvm.functions.Function1<AdHolder, Object> adListener) {
        AdPlacementConfig adRequestOptions = new AdPlacementConfig(false, false, true, false);
        return new AdManager(sectionId, feedItem, adRequestOptions, viewportSizeProvider, adListener);
    }

    /**
     * For a section feed: no item, so pacing uses the feed key, or homefeed for the cover-stories
     * section.
     */
    public static AdManager createForSection(String sectionId, ViewportSizeProvider viewportSizeProvider, kotlin.jvm.functions.Function1<AdHolder, Object> adListener) {
        AdPlacementConfig adRequestOptions = new AdPlacementConfig(true, true, true, true);
        return new AdManager(sectionId, null, adRequestOptions, viewportSizeProvider, adListener);
    }
}
