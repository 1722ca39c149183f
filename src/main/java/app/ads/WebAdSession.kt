/*
 * Tracks an HTML ad in a WebView. The factory creates an instance only while OmidManager is active
 * and registers the view in a display session. Any failure is logged and returns null.
 */
package app.ads

import android.webkit.WebView
import app.ads.OmidManager.createWebAdSession
import app.ads.OmidManager.isActive
import app.ads.OmidManager.logger
import com.iab.omid.library.flipboard.adsession.AdSession

class WebAdSession private constructor(adWebView: WebView) : AdSessionTracker() {

	companion object WebFactory {

		fun create(adWebView: WebView): WebAdSession? {
			return try {
				if (isActive) {
					WebAdSession(adWebView)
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

	override val session: AdSession = createWebAdSession(adWebView)
}
