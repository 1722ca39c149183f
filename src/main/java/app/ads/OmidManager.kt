package app.ads

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import com.iab.omid.library.flipboard.Omid
import com.iab.omid.library.flipboard.ScriptInjector
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.CreativeType
import com.iab.omid.library.flipboard.adsession.ImpressionType
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource
import flipboard.model.VendorVerification
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets
import flipboard.app.R

object OmidManager {

	/**
	 * Does nothing until activate supplies the reporting function.
	 */
	var logger: (Throwable, String?) -> Unit = { _, _ -> }
		private set

	/**
	 * Stays false unless Omid reports active after activate; every session factory returns null
	 * while it is false.
	 */
	var isActive = false
		private set

	/**
	 * Assigned only in activate; creating a session before activate throws because it is
	 * uninitialized.
	 */
	private lateinit var partner: Partner

	private var useDefaultVerification = false

	private fun readOmidScript(context: Context): String {
		var js = ""
		try {
			context.resources.openRawResource(R.raw.omsdk_v1).use { inputStream ->
				val size = inputStream.available()
				val buffer = ByteArray(size)
				val numRead = inputStream.read(buffer)
				js = String(buffer, 0, numRead, StandardCharsets.UTF_8)
			}
		} catch (e: IOException) {
			Log.d("Omid", "Yikes, omid resource not found")
		}

		return js
	}

	@JvmStatic
	fun getDeviceVolume(context: Context): Float {
		val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		val deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
		val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

		return computeVolumeRatio(deviceVolume, maxVolume)
	}

	/**
	 * Activates OMSDK
	 *
	 * @param application application object required for activation of OMSDK
	 * @param appVersion string containing the app version
	 * @param useDefaultVerification adds the IAB validation verification script when no vendor scripts are given
	 * @param logToServer kotlin 2 argument function with type params (Throwable, String?) -> Unit. An exception is passed into this function if activation fails.
	 */
	@JvmStatic
	fun activate(application: Application, appVersion: String, useDefaultVerification: Boolean, logToServer: (Throwable, String?) -> Unit) {
		partner = Partner.createPartner("ExampleApp", appVersion)
		Omid.activate(application)
		isActive = Omid.isActive()
		// Stored before the version check so the incompatibility error reaches the caller's
		// reporter.
		logger = logToServer
		if (!isActive) {
			logger.invoke(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
		}
		this.useDefaultVerification = useDefaultVerification
	}

	/**
	 * Creates a web ad session tracker
	 *
	 * @param webView view to create tracker for
	 */
	fun createWebAdSession(webView: WebView): AdSession {
		val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY, ImpressionType.VIEWABLE, Owner.NATIVE, null, false)
		val adSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, webView, null, "")
		val adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)
		adSession.registerAdView(webView)
		return adSession
	}

	/**
	 * Creates a native ad session tracker
	 *
	 * @param nativeAdView view to create tracker for
	 * @param context context
	 * @param scripts list of support/verification scripts needed by tracker
	 * @param isVideo boolean indicating if tracker is for video creative
	 */
	@Throws(MalformedURLException::class)
	fun createNativeAdSession(nativeAdView: View?, context: Context, scripts: List<VendorVerification>, isVideo: Boolean): AdSession {
		val creativeType = if (isVideo) CreativeType.VIDEO else CreativeType.NATIVE_DISPLAY
		// Media events are owned natively only for video creatives; display creatives pass null.
		val videoProperties = if (isVideo) Owner.NATIVE else null
		val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(creativeType, ImpressionType.VIEWABLE, Owner.NATIVE, videoProperties, false)
		val js = readOmidScript(context)
		val verificationScriptResources = mutableListOf<VerificationScriptResource>()

		// Clone the list so we don't mutate the scripts.
		var vendorVerifications = scripts.toMutableList()

		// The default verification script is added only when no vendor scripts were given and
		// activate enabled it.
		if (vendorVerifications.isEmpty() && useDefaultVerification) {
			vendorVerifications.add(VendorVerification(null, "https://s3-us-west-2.amazonaws.com/omsdk-files/compliance-js/omid-validation-verification-script-v1.js", "iabtechlab.com-omid", "iabtechlab-ExampleApp"))
		}

		// Only entries with a valid URL become verification script resources
		for (nativeSdk in vendorVerifications) {
			// Entries with a null or invalid URL are skipped without logging.
			nativeSdk.url?.let { url ->
				if (URLUtil.isValidUrl(url)) {
					// Entries without parameters get a resource without a vendor key.
					if (nativeSdk.verificationParameters == null) {
						verificationScriptResources.add(VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(url)))
					} else {
						nativeSdk.verificationParameters?.let { verificationParameters ->
							verificationScriptResources.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(nativeSdk.vendorKey, URL(url), verificationParameters))
						}
					}
				}
			}
		}

		val adSessionContext = AdSessionContext.createNativeAdSessionContext(partner, js, verificationScriptResources, null, "")
		val adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)
		adSession.registerAdView(nativeAdView)
		return adSession
	}

	fun injectScript(context: Context, adHtml: String): String {
		// Reads the raw resource again on every call.
		return ScriptInjector.injectScriptContentIntoHtml(readOmidScript(context), adHtml)
	}

	/**
	 * Clamped to 0..1. For example, 5 of 15 gives 0.333, and a zero or negative value for either
	 * gives 0.
	 */
	private fun computeVolumeRatio(deviceVolume: Int, maxVolume: Int): Float {
		if (maxVolume <= 0 || deviceVolume <= 0) {
			return 0f
		}
		val ratio = deviceVolume.toFloat() / maxVolume
		return if (ratio > 1.0f) 1.0f else ratio
	}
}
