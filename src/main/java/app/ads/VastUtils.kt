package app.ads

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast
import kotlin.collections.firstOrNull
import yo.R

/**
 * Convenience for unpacking oddly-nested data.
 */
fun Vast?.getClickThroughUrl(): String? {
	return this?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
}

/**
 * Convenience for unpacking oddly-nested data.
 */
fun Vast?.getClickTrackingUrls(): List<String>? {
	return this?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
}

/**
 * Convenience for unpacking oddly-nested data.
 */
fun Vast?.getMediaFiles(): List<MediaFile>? {
	return this?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
}

/**
 * Convenience for unpacking oddly-nested data.
 */
fun Vast?.getTrackingEvents(): List<Tracking>? {
	return this?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
}

fun List<MediaFile>?.pickLargestMp4(): MediaFile? {
	if (this == null) {
		return null
	}
	return this.filter { it.type?.R("mp4") == true }
		.maxByOrNull { it.width }
}
