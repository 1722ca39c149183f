/*
 * Adds video playback events to native session tracking. The factory builds a video session only
 * while OmidManager is active, and construction creates a MediaEvents object from that session.
 * Callers report loading once through loadVideo, then start, quartiles, pause and resume, and
 * player size changes. After finish drops the media events, later playback calls do nothing. Every
 * call logs exceptions and returns null rather than throwing.
 */
package app.ads

import android.content.Context
import android.view.View
import app.ads.OmidManager.isActive
import app.ads.OmidManager.logger
import com.iab.omid.library.flipboard.adsession.media.MediaEvents
import com.iab.omid.library.flipboard.adsession.media.PlayerState
import com.iab.omid.library.flipboard.adsession.media.Position
import com.iab.omid.library.flipboard.adsession.media.VastProperties
import flipboard.model.VendorVerification
import java.net.MalformedURLException

/**
 * Private so that instances come only from VideoFactory.create, which checks activation and
 * catches failures.
 */
class VideoAdSession @Throws(MalformedURLException::class) private constructor(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>)
	: NativeAdSession(nativeAdView, adContext, scripts, isVideo = true) {

	companion object VideoFactory {
		fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>): VideoAdSession? {
			return try {
				if (isActive) {
					VideoAdSession(nativeAdView, adContext, scripts)
				}
				else {
					null
				}
			} catch (e: Exception) {
				logger.invoke(e, null)
				null
			}
		}
	}

	/**
	 * Built from the session the superclass has already created; finish sets it to null, so media
	 * calls made after that are skipped.
	 */
	private var mediaEvents: MediaEvents? = MediaEvents.createMediaEvents(session)

	override fun finish(): Unit? {
		return try {
			// Cleared first, so later media calls do nothing even if super.finish throws.
			mediaEvents = null
			super.finish()
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}

	fun complete(): Unit? {
		return try {
			mediaEvents?.complete()
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}

	fun firstQuartile(): Unit? {
		return try {
			mediaEvents?.firstQuartile()
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}

	fun loadVideo(autoPlay: Boolean): Unit? {
		return try {
			// Sends the loaded event once, with non-skippable standalone VAST properties;
			// recordImpression then skips its own loaded call.
			if (!loaded) {
				val properties = VastProperties.createVastPropertiesForNonSkippableMedia(autoPlay, Position.STANDALONE)
				adEvents.loaded(properties)
				loaded = true
			} else Unit
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}

	fun midpoint(): Unit? {
		return try {
			mediaEvents?.midpoint()
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}

	fun pause(): Unit? {
		return try {
			mediaEvents?.pause()
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}

	fun  collapsePlayer(): Unit? {
		return try {
			mediaEvents?.playerStateChange(PlayerState.COLLAPSED)
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}

	fun  expandPlayer(): Unit? {
		return try {
			mediaEvents?.playerStateChange(PlayerState.EXPANDED)
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}

	fun resume(): Unit? {
		return try {
			mediaEvents?.resume()
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}

	/**
	 * Volume can come from OmidManager.getDeviceVolume, which yields 0 to 1; for example, stream
	 * volume 6 of a maximum 15 gives 0.4.
	 */
	fun startVideo(duration: Float, volume: Float): Unit? {
		return try {
			mediaEvents?.start(duration, volume)
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}

	fun thirdQuartile(): Unit? {
		return try {
			mediaEvents?.thirdQuartile()
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}
}
