/*
 * Builds intents that open videos full screen. The feed-item launch sends items from youtube.com
 * that have no H.264 URL either to the YouTube player or to an outside viewer; everything else
 * goes to VideoActivity with the item's ids, sections and navigation data. Ad videos carry their
 * metric values and orientation. VAST videos start for a result, so the caller gets back the
 * playback position and which impressions fired. The remaining methods forward their arguments to
 * these three unchanged.
 */
package app.ads2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents

/** Opens a video full screen in [VideoActivity], for feed items and for the videos of ads. */
object VideoActivityLauncher {
    /**
     * This request code is used by both result-starting paths in startVastVideo, so a result
     * delivered to an activity's own handler carries it.
     */
    private const val REQUEST_CODE_AD_VIDEO = 3

    @JvmStatic
    @JvmOverloads
    fun launch(
        context: Context,
        sectionId: String?,
        moreVideosSectionId: String?,
        itemId: String?,
        item: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        openComments: Boolean,
        playImmediately: Boolean,
        filter: UsageEvent.Filter? = null,
        playbackStartMethod: String? = null
    ) {
        val h264Url = item?.h264URL
        // All three conditions must hold: no H.264 URL, a source domain of exactly youtube.com,
        // and a source URL. An item that has an H.264 URL plays in VideoActivity even when it
        // comes from YouTube.
        if (h264Url == null && item?.sourceDomain == "youtube.com" && item.sourceURL != null) {
            // YouTube's own player where its service is there, else the YouTube app or the browser
            context.startActivity(if (YouTubeAvailability.getAvailability() == 2) {
                // The item intent is built first so that it carries the section, navigation origin
                // and filter, and is then pointed at the YouTube player class. The video id is the
                // v query parameter of the source URL, or null when there is none.
                ActivityIntents.createItemIntent(context, itemId ?: item.id, sectionId, false, navFrom, false, filter)
                    .setClass(context, YouTubePlayerActivity::class.java)
                    .putExtra("youtube_video_id", Uri.parse(item.sourceURL).getQueryParameter("v"))
                    .putExtra("log_usage", true)
            } else {
                // The source URL goes to whichever app handles ACTION_VIEW for it.
                Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL))
            })
            // Returning here keeps the VideoActivity intent below from also starting.
            return
        }
        // The item's H.264 URL wins over videoUrl, and the type extra is set only in that case
        // (otherwise it is null). An explicit itemId wins over the item's own id.
        val intent = Intent(context, VideoActivity::class.java)
            .putExtra("video_url", h264Url ?: videoUrl)
            .putExtra("video_type", if (h264Url != null) "type_h264" else null)
            .putExtra("article_url", item?.sourceURL)
            .putExtra("feed_item_id", itemId ?: item?.id)
            .putExtra("extra_section_id", sectionId)
            .putExtra("more_videos_section_id", moreVideosSectionId)
            .putExtra("flipboard_nav_from", navFrom)
            .putExtra("flipboard_filter", filter)
            .putExtra("log_usage", true)
        context.startActivity(intent)
    }

    @JvmStatic
    @JvmOverloads
    fun startVideo(
        context: Context,
        sectionId: String?,
        moreVideosSectionId: String?,
        itemId: String?,
        item: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        openComments: Boolean,
        playImmediately: Boolean,
        filter: UsageEvent.Filter? = null,
        playbackStartMethod: String? = null
    ) = launch(context, sectionId, moreVideosSectionId, itemId, item, videoUrl, navFrom, openComments, playImmediately, filter, playbackStartMethod)

    /**
     * Behaves like launch with a null filter. legacyPartnerId takes the place of videoUrl.
     */
    fun startVideoActivity(
        activity: Activity,
        originSectionId: String?,
        videoSectionId: String?,
        itemId: String?,
        item: FeedItem?,
        legacyPartnerId: String?,
        navFrom: String,
        openComments: Boolean,
        playImmediately: Boolean,
        playbackStartMethod: String?
    ) = launch(activity, originSectionId, videoSectionId, itemId, item, legacyPartnerId, navFrom, openComments, playImmediately, null, playbackStartMethod)

    /** Plays the video of an ad. */
    @JvmStatic
    fun launch(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        // Unlike the feed path, this passes the section's remote id along with the ad's
        // orientation and impression metric values.
        val intent = Intent(context, VideoActivity::class.java)
            .putExtra("video_url", videoInfo.url)
            .putExtra("extra_is_portrait", videoInfo.vertical)
            .putExtra("impressionValues", videoInfo.metric_values)
            .putExtra("extra_section_id", section?.remoteId)
        context.startActivity(intent)
    }

    @JvmStatic
    fun startVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) = launch(context, videoInfo, section)

    /** Plays a VAST ad video from [seekPosition]; [onResult] gets the position and fired impressions it ended with. */
    fun startVastVideo(
        activity: Activity?,
        view: View,
        item: FeedItem?,
        videoUrl: String?,
        metricValues: AdMetricValues?,
        isPortrait: Boolean,
        seekPosition: Int,
        firedImpressions: BooleanArray,
        section: Section?,
        onResult: (Intent?) -> Unit
    ) {
        // A null activity starts nothing, and onResult is not called.
        activity ?: return
        val intent = Intent(activity, VideoActivity::class.java)
            .putExtra("video_url", videoUrl)
            .putExtra("feed_item_id", item?.id)
            .putExtra("extra_section_id", section?.remoteId)
            .putExtra("impressionValues", metricValues)
            .putExtra("extra_is_portrait", isPortrait)
            .putExtra("vast_seek_to", seekPosition)
            .putExtra("video_fired_imp", firedImpressions)
        if (activity is FlipboardActivity) {
            // Only this activity type can hand the result data to onResult. Any other activity
            // starts for a result with no callback, so onResult is not called from here.
            activity.startActivityForResultWithCallback(intent, REQUEST_CODE_AD_VIDEO) { _, _, data -> onResult(data) }
        } else {
            activity.startActivityForResult(intent, REQUEST_CODE_AD_VIDEO)
        }
    }

    fun openVideoActivity(
        activity: Activity?,
        view: View,
        item: FeedItem?,
        videoUrl: String?,
        metricValues: AdMetricValues?,
        isPortrait: Boolean,
        seekPosition: Int,
        firedImpressions: BooleanArray,
        section: Section?,
        onResult: (Intent?) -> Unit
    ) = startVastVideo(activity, view, item, videoUrl, metricValues, isPortrait, seekPosition, firedImpressions, section, onResult)
}
