/*
 * Decides whether to request a pre-roll video ad before a video and, if it does, turns the ad
 * response into an IMA ad tag URI held in a PrerollInfo. loadPrerollAd runs an ordered chain of
 * checks against app settings and shared singleton state: an in-flight fetch, whether an ad has
 * started since the app came to the foreground, and the time of the last ad start. It then returns
 * an Observable. On subscription, fetchPrerollAd either emits the reason-only PrerollInfo at once
 * or requests ads, building the tag from the first ad or, on error, from no ad. onAdEvent and
 * onVideoChanged feed player state back in, and subscribeLifecycle must run before foregrounding
 * can reset the first-video rule.
 */
package flipboard.service

import app.android.util.ForegroundTracker as AppActivity
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import rx.ObserverAdapter
import app.ads2.AdTagBuilder
import app.ads2.CrashReporter
import app.ads2.DebugLogger
import app.ads2.DfpAdHelper
import kotlin.collections.toSet
import kotlin.collections.setOfNotNull

object PrerollAdManager {
    private val log: DebugLogger = DebugLogger.getOrCreate("preroll_video_ad_manager")
    /**
     * Wall-clock milliseconds of the most recent STARTED ad event, or 0 before any ad has started.
     */
    private var lastAdStartTime: Long = 0
    /**
     * While false, the next load that passes the earlier checks always fetches, skipping both
     * pacing and the dice. It is set on STARTED and cleared on each ActivityStarted event, or by
     * onVideoChanged while an ad plays.
     */
    private var adStartedThisForeground = false
    /**
     * Last playing flag reported through onAdEvent, read only by onVideoChanged.
     */
    private var adPlaying = false

    /**
     * Guards subscribeLifecycle so the activity event stream is subscribed at most once.
     */
    private var lifecycleObserved = false

    /**
     * Non-null while an ad request is in flight, so that a second loadPrerollAd is refused with
     * pre_roll_fetch_in_progress. It is cleared in doFinally.
     */
    private var currentFetch: Disposable? = null

    private fun onLifecycleEvent(event: AppActivity.ActivityEvent) {
        when (event) {
            is AppActivity.ActivityEvent.ActivityStarted -> {
                log.d { "app foregrounded" }
                // Any activity start counts as foregrounding here, so the next video takes the
                // first_video path.
                adStartedThisForeground = false
            }
            // We don't have to care about other events
            else -> {}
        }
    }

    fun subscribeLifecycle() {
        if (lifecycleObserved) {
            return
        }

        // The returned Disposable is not kept, so this object never disposes the subscription.
        AppActivity.events.doOnNext(::onLifecycleEvent).subscribe()
        lifecycleObserved = true
    }

    fun onAdEvent(event: AdEvent, isAdPlaying: Boolean) {
        adPlaying = isAdPlaying
        // AD_PROGRESS events are left out of the log; every other type is logged along with its ad
        // data when present.
        if (event.type != AdEvent.AdEventType.AD_PROGRESS) {
            log.d { "ad event: ${event.type.name}" }
            event.adData?.let {
                log.d { "ad event log: $it" }
            }
        }

        // Only STARTED moves the pacing clock and marks this foreground as having shown an ad;
        // every event updates adPlaying.
        if (event.type == AdEvent.AdEventType.STARTED) {
            lastAdStartTime = System.currentTimeMillis()
            adStartedThisForeground = true
        }
    }

    fun onVideoChanged() {
        // Does nothing unless the last ad event reported an ad as playing.
        if (adPlaying) {
            adPlaying = false
            // Reset so the next video is handled like the first one after foregrounding
            adStartedThisForeground = false

            log.d { "video changed while playing ad, next video will have guaranteed ad" }
        }
    }

    /**
     * Entry point to fetching the ad
     */
    fun loadPrerollAd(section: Section, feedItem: FeedItem): Observable<PrerollInfo> {

        // Computed even when no check uses it. A last start 95,900 ms ago gives 95 seconds,
        // because toSeconds truncates.
        val elapsedSeconds =
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastAdStartTime)

        val fetchAllowed: Boolean
        val reason: UsageEvent.PrerollReason


        // The first matching branch wins. An in-flight fetch, the app version and short content
        // all outrank the first-video guarantee, which in turn bypasses the frequency cap and the
        // dice.
        when {
            currentFetch != null -> {
                log.d {
                    "[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress"
                }
                fetchAllowed = false
                reason = UsageEvent.PrerollReason.pre_roll_fetch_in_progress
            }
            !AdHelper.isVersionAtLeast(AppSettings.current().prerollVideoMinAppVersion, false) -> {
                log.d {
                    "[tryToLoadAd] pre-roll video ads not enabled for current app version: " +
                            "4.2.97 (requires ${AppSettings.current().prerollVideoMinAppVersion})"
                }
                fetchAllowed = false
                reason = UsageEvent.PrerollReason.incompatible_app_version
            }
            // A duration of 0 or less never blocks. With a threshold of 30, a duration of 20 is
            // skipped, while 0 or 45 moves on to the next check.
            feedItem.duration > 0
                    && feedItem.duration < AppSettings.current().prerollVideoAdMinContentDuration -> {
                log.d {
                    "[tryToLoadAd] skip since video duration is under given threshold of ${AppSettings.current().prerollVideoAdMinContentDuration}"
                }
                fetchAllowed = false
                reason = UsageEvent.PrerollReason.duration_threshold
            }
            !adStartedThisForeground -> {
                log.d {
                    "[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app"
                }
                fetchAllowed = true
                reason = UsageEvent.PrerollReason.first_video
            }
            // With a minimum of 120, an elapsed time of 95 seconds skips the ad; at 120 or more,
            // the dice decides.
            elapsedSeconds < AppSettings.current().prerollVideoAdPacingMinSecondsBetweenAds -> {
                log.d {
                    "[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: " +
                            "$elapsedSeconds (requires >= ${AppSettings.current().prerollVideoAdPacingMinSecondsBetweenAds})"
                }
                fetchAllowed = false
                reason = UsageEvent.PrerollReason.frequency_cap
            }
            else -> {
                // A uniform integer from 1 to 100 inclusive. A setting of 25 fetches on rolls 1
                // through 25, about one time in four; 0 never fetches and 100 or more always does.
                val dice = (1..100).random(Random)
                if (dice <= AppSettings.current().prerollVideoAdPacingPercentToCallAd) {
                    log.d { "[tryToLoadAd] fetching pre-roll video ad, rolled a $dice (requires <= ${AppSettings.current().prerollVideoAdPacingPercentToCallAd} to load ad)" }
                    fetchAllowed = true
                    reason = UsageEvent.PrerollReason.show_ad
                } else {
                    log.d { "[tryToLoadAd] lucky! no ad! rolled a $dice (requires <= ${AppSettings.current().prerollVideoAdPacingPercentToCallAd} to load ad)" }
                    fetchAllowed = false
                    reason = UsageEvent.PrerollReason.dont_show_ad
                }
            }
        }

        // The decision and its reason are fixed at call time, but the request only starts when the
        // returned Observable is subscribed, and it runs again on each subscription.
        val prerollInfo = PrerollInfo(reason)
        return Observable.create<PrerollInfo> {
            fetchPrerollAd(fetchAllowed, feedItem, section, prerollInfo, it)
        }
    }

    private fun fetchPrerollAd(allowed: Boolean, feedItem: FeedItem, section: Section, prerollInfo: PrerollInfo, emitter: ObservableEmitter<PrerollInfo>) {
        if (allowed) {
            // Built once and shared by the targeting params, the tag built from the ad and the
            // fallback tag.
            val brandSafetyParams = buildBrandSafety(feedItem)
            // Holds the Disposable of the whole chain returned by subscribeWith.
            currentFetch = FlipboardManager.instance.let {
                AdService.fetchAds(
                    section.remoteId,
                    null,
                    null,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    it.isBoxer,
                    true,
                    AdHelper.buildAdTargetingParams(
                        section.shouldFetchRemote(),
                        it.isBoxer,
                        0,
                        true,
                        section.meta.adHints?.let { DfpAdHelper.findDfpAdUnit(it) },
                        brandSafetyParams
                    ),
                    usageReason = "preroll"
                )
            }.subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { requireAds(it) }
                .map { firstAd(it) }
                .doOnNext {
                    // Runs on the main thread. requireAds has already thrown on a null or empty
                    // ads list, so this path always has an ad.
                    onAdLoaded(section, feedItem, brandSafetyParams, prerollInfo, emitter, it)
                }
                .doOnError {
                    // Catches any error, from the request or from requireAds, and still hands the
                    // emitter a PrerollInfo, so the subscriber receives a value rather than an
                    // error.
                    onAdQueryFailed(section, feedItem, brandSafetyParams, prerollInfo, emitter, it)
                }
                .doFinally {
                    // Runs after either success or error, which lets the next loadPrerollAd fetch
                    // again.
                    clearCurrentFetch()
                }
                .subscribeWith(ObserverAdapter())
        } else {
            // A refused load emits the reason-only PrerollInfo with no tag URI and then completes.
            emitter.onNext(prerollInfo)
            emitter.onComplete()
        }
    }

    private fun clearCurrentFetch() {
        currentFetch = null
    }

    private fun requireAds(flintObject: FlintObject) {
        if (flintObject.ads.isNullOrEmpty()) {
            throw IllegalStateException("No ads in result object")
        }
    }

    /**
     * Only called after requireAds has confirmed that at least one ad exists.
     */
    private fun firstAd(flintObject: FlintObject) = flintObject.ads[0]

    /**
     * Returns null when brand safety is off for the current isBoxer state; otherwise it prefers
     * the H.264 URL over the generic video URL.
     */
    fun buildBrandSafety(feedItem: FeedItem) =
        if (AdHelper.isBrandSafetyEnabled(FlipboardManager.instance.isBoxer)) {
            val url = feedItem.h264URL ?: feedItem.videoUrl
            val tags = feedItem.brandSafetyTags
            BrandSafetyTargetingKeys(
                tags,
                feedItem.brandSafetyKeywords.toSet(),
                feedItem.brandSafetyAdjacentTopics.toSet(),
                setOfNotNull(url),
                url,
                tags.run {
                    // Three-state flag: null when there are no tags, otherwise whether "b:clean"
                    // is among them. For example, {"b:clean"} gives true, {"x"} gives false and
                    // empty gives null.
                    if (this.isNotEmpty())
                        this.contains("b:clean")
                    else null
                }
            )
        } else {
            null
        }


    private fun onAdLoaded(
        section: Section,
        feedItem: FeedItem,
        brandSafetyParams: BrandSafetyTargetingKeys?,
        prerollInfo: PrerollInfo,
        emitter: ObservableEmitter<PrerollInfo>,
        ad: Ad
    ) {
        log.d { "[tryToLoadAd] received a flint ad -- type: ${ad.ad_type}, subtype: ${ad.sub_type}" }
        // The ad from Flint is handed as-is to build the IMA ad tag URI.
        val adTagUri = AdTagBuilder.buildPrerollUri(
            section,
            feedItem,
            ad,
            brandSafetyParams
        )
        // On success the passed prerollInfo, keeping its reason, receives the URI. A null URI
        // emits a new PrerollInfo with failed_to_create_tag instead.
        adTagUri?.let {
            log.d { "[tryToLoadAd] IMA ad tag URI created successfully: $it" }
            prerollInfo.adTagUri = adTagUri
            emitter.onNext(prerollInfo)
        } ?: run {
            log.d { "[tryToLoadAd] failed to create IMA ad tag URI" }
            emitter.onNext(PrerollInfo(UsageEvent.PrerollReason.failed_to_create_tag))
        }
        // Completes after either branch, so each subscription receives exactly one value.
        emitter.onComplete()
    }

    private fun onAdQueryFailed(
        section: Section,
        feedItem: FeedItem,
        brandSafetyParams: BrandSafetyTargetingKeys?,
        prerollInfo: PrerollInfo,
        emitter: ObservableEmitter<PrerollInfo>,
        e: Throwable?
    ) {
        e?.let {
            log.d("[tryToLoadAd] flint ad query failed, fall back to fetch from GAM: %s", it)
        } ?: run {
            log.d { "[tryToLoadAd] flint ad query failed, fall back to fetch from GAM" }
        }

        // Fallback to just letting AdTagBuilder figure it out without
        // an ad from flint
        val adTagUri = AdTagBuilder.buildPrerollUri(
            section,
            feedItem,
            null,
            brandSafetyParams
        )
        // Same emit rules as onAdLoaded, except that the tag here was built with a null ad.
        adTagUri?.let {
            log.d { "[tryToLoadAd] fallback IMA ad tag URI created successfully: $it" }
            prerollInfo.adTagUri = adTagUri
            emitter.onNext(prerollInfo)
        } ?: run {
            log.d { "[tryToLoadAd] failed to create fallback IMA ad tag URI" }
            emitter.onNext(PrerollInfo(UsageEvent.PrerollReason.failed_to_create_tag))
        }
        emitter.onComplete()
        // The failure is recorded only after the subscriber has already received its value and
        // completion.
        CrashReporter.recordException(
            e!!,
            "preroll_video_ad_manager: Flint request failed"
        )
    }
}
