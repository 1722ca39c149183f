package app.ads

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast
import kotlin.collections.firstOrNull

/**
 * Convenience for unpacking oddly-nested data.
 */
fun Vast?.getClickThroughUrl(): String? {
	// Only the first creative is read, and any missing level yields null.
	return this?.Ad?.Creatives?.firstOrNull()?.Linear?.VideoClicks?.ClickThrough
}

/**
 * Convenience for unpacking oddly-nested data.
 */
fun Vast?.getClickTrackingUrls(): List<String>? {
	return this?.Ad?.Creatives?.firstOrNull()?.Linear?.VideoClicks?.ClickTracking
}

/**
 * Convenience for unpacking oddly-nested data.
 */
fun Vast?.getMediaFiles(): List<MediaFile>? {
	return this?.Ad?.Creatives?.firstOrNull()?.Linear?.MediaFiles
}

/**
 * Convenience for unpacking oddly-nested data.
 */
fun Vast?.getTrackingEvents(): List<Tracking>? {
	return this?.Ad?.Creatives?.firstOrNull()?.Linear?.TrackingEvents?.Tracking
}

/**
 * Keeps media whose type ends in mp4 and returns the widest, the first one on ties. Returns null
 * for a null list or when nothing matches.
 */
fun List<MediaFile>?.pickLargestMp4(): MediaFile? {
	if (this == null) {
		return null
	}
	return this.filter { it.type?.endsWith("mp4") == true }
		.maxByOrNull { it.width }
}
