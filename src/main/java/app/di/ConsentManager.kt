/*
 * Runs the CCPA consent flow as a process-wide singleton. The public entry points decide whether
 * consent is needed, build a configured consent-library object, and start either the consent
 * message or the privacy manager. The library calls back into the private handlers. These show its
 * web view in a bottom sheet on non-phone devices or in a full-screen dialog fragment on phones,
 * and dismiss those views when the UI finishes. On success they store the US privacy string and
 * the applies flag, then publish through consentResult and eventBus.
 */
package app.di

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.ads2.DebugLogger
import app.ads2.logToServer
import app.android.util.getStringOrNull
import app.res3.AttrRes
import flipboard.gui.dialog.DialogFragmentBase
import flipboard.gui.dialog.ViewDialogFragment as Page
import flipboard.activities.FlipboardActivity
import flipboard.gui.SwipeDismissBottomSheetDialog
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.ServiceConfig
import com.sourcepoint.ccpa_cmplibrary.CCPAConsentLib as h_2
import com.sourcepoint.ccpa_cmplibrary.UserConsent
import relays.StateRelay
import events.EventBus

object ConsentManager {
    private val logger = DebugLogger.getOrCreate("consent_manager")

    /**
     * Null until onConsentReady stores the library's value; while it is null,
     * tryShowConsentMessage may load the library again.
     */
    private var usPrivacyString: String? = null
    /**
     * Set only in tryShowPrivacyManager and cleared by ready, failure, UI finish or an unresumed
     * activity; while true, tryShowPrivacyManager does nothing.
     */
    private var consentInProgress = false
    private var ccpaApplies = false
    /**
     * Receives the status on every onConsentReady; null is emitted when the library reports no
     * user consent.
     */
    private val consentResult = StateRelay<UserConsent.ConsentStatus?>()
    /**
     * Becomes true on the first onConsentReady and is not reset in this object, so
     * isWaitingForConsent and shouldShowConsent stay false afterwards.
     */
    private var consentReady = false
    /**
     * Together with bottomSheet, holds the consent UI once created; either being non-null makes
     * tryShowConsentMessage skip loading.
     */
    private var dialogFragment: DialogFragmentBase? = null
    private var bottomSheet: SwipeDismissBottomSheetDialog? = null

    /** Posted when the user's CCPA consent becomes known. */
    class Event(val usPrivacyString: String?, val ccpaApplies: Boolean)

    /**
     * Gets exactly one Event per onConsentReady, carrying the values just stored.
     */
    val eventBus = EventBus<Event>()

    /** Whether CCPA consent is required and not known yet, so consent-dependent work (such as ads) must wait. */
    fun isWaitingForConsent() = isCcpaEnabled() && !consentReady

    fun getCcpaApplies() = ccpaApplies

    fun getUsPrivacyString() = usPrivacyString

    fun getConsentResult() = consentResult

    /**
     * Same test as isWaitingForConsent, plus the current user must have a uid.
     */
    fun shouldShowConsent() =
        isCcpaEnabled() && !consentReady && FlipboardManager.instance.user.hasUid()

    fun tryShowConsentMessage(activity: FlipboardActivity) {
        if (logger.isEnabled) {
            logger.d("(CCPA) [${activity.localClassName}] tryShowConsentMessage, CCPA enabled: ${isCcpaEnabled()}, CCPA US String: ${getUsPrivacyString()}, " +
                    " Flipboard uid: ${FlipboardManager.instance.user.hasUid()}")
        }

        // Loads only when CCPA is on, no privacy string is stored and no consent view was created;
        // a call after a successful load sees the string and returns.
        if (isCcpaEnabled() && getUsPrivacyString() == null && bottomSheet == null && dialogFragment == null) {
            logger.d("(CCPA) loading SourcePoint")

            buildConsentLib(activity).run()
        }
    }

    fun tryShowPrivacyManager(activity: FlipboardActivity) {
        logger.d("(CCPA) [${activity.localClassName}] tryShowConsentPrivacyManager")

        // Unlike the message path, this needs ccpaApplies, which only a prior onConsentReady can
        // set to true.
        if (isCcpaEnabled() && ccpaApplies && !consentInProgress) {
            consentInProgress = true

            buildConsentLib(activity, true).showPm()
        }
    }

    /**
     * Removes the stored consent keys from default shared preferences; the in-memory fields above
     * keep their values.
     */
    fun clearConsentPrefs(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit {
            remove("sp.ccpa.consentUUID")
            remove("sp.ccpa.metaData")
            remove("sp.ccpa.authId")
            remove("IABUSPrivacy_String")
            remove("sp.ccpa.ccpaApplies")
            remove("sp.ccpa.userConsent")
        }
    }

    /**
     * Private methods
     */

    private fun buildConsentLib(activity: FlipboardActivity, showPrivacyManager: Boolean = false): h_2 {
        // This progress dialog is dismissed in onConsentUiReady or onConsentFailed, which receive
        // the same flag.
        if (showPrivacyManager) {
            activity.newProgressBuilder().setCancelable(true).show()
        }

        // The two builder calls differ only in their second and third arguments, chosen by
        // isBoxer.
        val consentLibBuilder = if (FlipboardManager.instance.isBoxer()) {
            h_2.newBuilder(1142, "android.briefing", 9347, "5e0fde1adfe1a236d5cee997", activity)
        } else {
            h_2.newBuilder(1142, "android.flipboard", 6368, "5e0fde1adfe1a236d5cee997", activity)
        }

        consentLibBuilder.apply {
            setDebugLevel(h_2.DebugLevel.OFF)
            // A debug preference, false by default, switches the library to its staging campaign.
            setStagingCampaign(GlobalPrefs.default().getBoolean("pref_key_use_consent_staging_environment", false))
            // Each callback hands the built library object to a private handler; the captured flag
            // tells the UI and error handlers whether a progress dialog is showing.
            setOnConsentUIReady { onConsentUiReady(showPrivacyManager, activity, it) }
            setOnConsentUIFinished { onConsentUiFinished(it) }
            setOnConsentReady { onConsentReady(it) }
            setOnErrorOccurred { onConsentFailed(showPrivacyManager, activity, it) }

            // Anonymous users are not identified to the consent library
            if (!FlipboardManager.instance.user.isAnonymous()) {
                setAuthId(FlipboardManager.instance.user.uid)
            }
        }

        return consentLibBuilder.build()
    }

    private fun onConsentReady(lib: h_2) {
        consentInProgress = false
        consentReady = true

        // Fields are assigned before emitting and posting, so listeners that call the getters see
        // the new values.
        usPrivacyString = lib.userConsent?.uspstring
        ccpaApplies = lib.ccpaApplies
        consentResult.emit(lib.userConsent?.status)
        eventBus.post(Event(usPrivacyString, ccpaApplies))

        logger.d("(CCPA) onConsentReady, US Privacy String: ${getUsPrivacyString()}")
    }

    private fun onConsentFailed(shouldShowConsentView: Boolean, activity: FlipboardActivity, lib: h_2) {
        if (shouldShowConsentView) {
            activity.dismissProgressDialog()
        }

        consentInProgress = false

        // consentReady stays false here, so isWaitingForConsent keeps returning true while CCPA is
        // enabled.
        logToServer(lib.error, "SourcePoint Consent Library failed to load")
    }

    private fun onConsentUiReady(shouldShowConsentView: Boolean, activity: FlipboardActivity, lib: h_2) {
        logger.d("(CCPA) onConsentUIReady")

        if (shouldShowConsentView) {
            activity.dismissProgressDialog()
        }

        showConsentView(activity, lib.webView, shouldShowConsentView)
    }

    private fun onConsentUiFinished(lib: h_2) {
        logger.d("(CCPA) onConsentUIFinished")

        consentInProgress = false

        dismissConsentViews()
    }

    private fun dismissConsentViews() {
        bottomSheet?.dismiss()
        dialogFragment?.dismiss()
    }

    private fun showConsentView(activity: FlipboardActivity, view: View, shouldShowConsentView: Boolean) {
        // With fragments not resumed the view is not shown; clearing the flag lets
        // tryShowPrivacyManager run again.
        if (!activity.isFragmentsResumed) {
            consentInProgress = false

            return
        }

        // Non-phones get a bottom sheet at the activity's content height, with peekHeight set to
        // that height so it opens fully; phones get a full-screen dialog.
        if (FlipboardManager.instance.isNotPhone) {
            view.apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getContentView2().height)
                setBackgroundColor(Color.TRANSPARENT)
            }

            bottomSheet = SwipeDismissBottomSheetDialog(activity, AttrRes.BottomSheetDialogTheme).apply {
                setContentView(view)
                isSwipeDismissable = false
                setCanceledOnTouchOutside(false)
                // Back-cancel is allowed only for the privacy manager; the first consent message
                // has to be finished through its own UI.
                setCancelable(shouldShowConsentView)
                behavior.peekHeight = activity.getContentView2().height

                show()
            }
        } else {
            view.apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundColor(Color.TRANSPARENT)
            }

            dialogFragment = Page(view).apply {
                setCancelable(false)
                setDismissible(false)

                show(activity.supportFragmentManager, "consent_manager")
            }
        }
    }

    /**
     * The override preference stores these ordinals, so reordering the entries changes what saved
     * values mean.
     */
    enum class OverrideMode(val displayName: String) {
        NO_OVERRIDE("(No override)"),
        FORCE_ENABLE("Force enable"),
        FORCE_DISABLE("Force disable")
    }

    private fun isCcpaEnabled(): Boolean {
        // The preference holds an OverrideMode ordinal: 1 forces CCPA on, 2 forces it off, and 0,
        // a missing value or any other number falls back to the server config flag.
        val overrideValue = GlobalPrefs.default().getStringOrNull("pref_key_override_enable_ccpa_consent")?.toInt() ?: 0
        val override = when (overrideValue) {
            OverrideMode.FORCE_ENABLE.ordinal -> true
            OverrideMode.FORCE_DISABLE.ordinal -> false
            else -> null
        }
        return override ?: !ServiceConfig.current().disableConsentCCPA
    }
}
