/*
 * Wraps a subclass-supplied Open Measurement session; each call forwards to it, logging exceptions
 * and returning null rather than throwing.
 */
package app.ads

import app.ads.OmidManager.logger
import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession

sealed class AdSessionTracker {

	/**
	 * Lazy, since subclasses initialise session only after this base constructor has run.
	 */
	protected val adEvents: AdEvents by lazy {
		AdEvents.createAdEvents(session)
	}
	/**
	 * Also set by VideoAdSession.loadVideo, so loaded is reported only once.
	 */
	protected var loaded = false

	abstract val session: AdSession

	open fun finish(): Unit? {
		return try {
			session.finish()
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}

	fun recordImpression(): Unit? {
		return try {
			if (!loaded) {
				adEvents.loaded()
				loaded = true
			}
			adEvents.impressionOccurred()
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}

	fun start(): Unit? {
		return try {
			session.start()
		} catch (e: Exception) {
			logger.invoke(e, null)
			null
		}
	}
}
