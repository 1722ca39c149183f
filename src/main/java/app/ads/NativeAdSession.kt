/*
 * Tracks a native display or video ad view with Open Measurement. The factory returns an instance
 * only while OmidManager is active. Construction builds the session from the view, the context and
 * the verification scripts.
 */
package app.ads

import android.content.Context
import android.view.View
import app.ads.OmidManager.createNativeAdSession
import app.ads.OmidManager.isActive
import app.ads.OmidManager.logger
import com.iab.omid.library.flipboard.adsession.AdSession
import flipboard.model.VendorVerification
import java.net.MalformedURLException

open class NativeAdSession @Throws(MalformedURLException::class) constructor(
	nativeAdView: View,
	adContext: Context,
	scripts: List<VendorVerification>,
	isVideo: Boolean)
	: AdSessionTracker() {

	companion object Factory {

		fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>, isVideo: Boolean = false): NativeAdSession? {
			return try {
				if (isActive) {
					NativeAdSession(nativeAdView, adContext, scripts, isVideo)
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

	override val session: AdSession = createNativeAdSession(nativeAdView, adContext, scripts, isVideo)
}
