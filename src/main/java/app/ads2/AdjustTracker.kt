/*
 * Starts the Adjust SDK in production mode, keeps the latest attribution (tracker token, campaign,
 * ad group) in global shared preferences, and turns Adjust deep links into usage events and
 * user-state values. initialize must run first: it attaches the deep-link and attribution
 * listeners to the config, calls Adjust.onCreate, adds the current user's uid as a session
 * callback parameter, and registers lifecycle callbacks that forward resume and pause to Adjust.
 * onAttributionChanged writes the stored values, and handleDeepLink reads the stored token and
 * appends it to each incoming link.
 */
package app.ads2

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import app.android.util.PreferenceProperty as AppStatePref
import app.android.util.stringPreference
import userstate.UserStateHolder
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs.getGlobalNoBackupSharedPrefs
import flipboard.service.GlobalPrefs.getGlobalSharedPrefs
import flipboard.toolbox.usage.UsageEvent

/**
 * Adjust SDK integration.
 *
 * Holds persistent attribution state via global preferences so it survives app restarts.
 */
object AdjustTracker {

    /**
     * Backs token under the key adjust_token; it is written by onAttributionChanged and by the
     * fallback path in handleDeepLink.
     */
    private val tokenPref: AppStatePref<String?> =
        getGlobalSharedPrefs().stringPreference("adjust_token")
    private val adCampaignPref: AppStatePref<String?> =
        getGlobalSharedPrefs().stringPreference("adjust_ad_campaign")
    private val adGroupPref: AppStatePref<String?> =
        getGlobalSharedPrefs().stringPreference("adjust_ad_group")

    /**
     * Each read and write goes through the preference delegate, so values persist across restarts;
     * a value is null when nothing has been stored.
     */
    var token by tokenPref
    var adCampaign by adCampaignPref
    var adGroup by adGroupPref

    /**
     * Initializes the Adjust SDK.
     */
    @JvmStatic
    fun initialize(application: Application, appToken: String) {
        val config = AdjustConfig(application, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION).apply {
            // The callback passes false as close and returns handleDeepLink's result, which is
            // that same false.
            setOnDeeplinkResponseListener { deeplink ->
                handleDeepLink(false, deeplink)
            }
            setOnAttributionChangedListener { attribution ->
                onAttributionChanged(attribution)
            }
        }

        Adjust.onCreate(config)
        val currentUser = FlipboardManager.instance.user
        addUid(currentUser.uid)
        application.registerActivityLifecycleCallbacks(AdjustActivityCallbacks())
    }

    private fun handleDeepLink(close: Boolean, uri: Uri): Boolean {
        var modifiedUri = uri

        // Uses the stored token if there is one. Otherwise it takes the SDK's current tracker
        // token, caches it in token, and appends it. If neither exists, the uri stays unchanged.
        // The elvis branch runs only when token is null, because the let block ends in an
        // assignment and so yields Unit, not null.
        token?.let {
            modifiedUri = modifiedUri.buildUpon()
                .appendQueryParameter("adjust_t", it)
                .build()
        } ?: Adjust.getAttribution().trackerToken?.let {
            token = it
            modifiedUri = modifiedUri.buildUpon()
                .appendQueryParameter("adjust_t", token)
                .build()
        }

        val from = modifiedUri.getQueryParameter("from")
        val sectionId = modifiedUri.getQueryParameter("section_id")
        val referUrl = modifiedUri.getQueryParameter("refer_url")

        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
            set(UsageEvent.CommonEventData.url, modifiedUri.toString())
            set(
                UsageEvent.CommonEventData.method,
                when {
                    // Users that UserStatusChecker does not report as existing are tagged
                    // new_user, and all others are tagged existing_user.
                    !UserStatusChecker.isExistingUser() -> UsageEvent.MethodEventData.new_user

                    else -> UsageEvent.MethodEventData.existing_user
                }
            )
            from?.let { set(UsageEvent.CommonEventData.nav_from, it) }
            sectionId?.let { set(UsageEvent.CommonEventData.section_id, it) }
            referUrl?.let { set(UsageEvent.CommonEventData.refer_url, it) }
        }
        event.submit()

        // When section_id is absent and from is "home", the section becomes
        // flipboard/coverstories. For example, ?from=home gives flipboard/coverstories, while
        // ?from=share with no section_id gives null.
        UserStateHolder.setNavFrom(from)
        UserStateHolder.setSectionId(
            sectionId ?: when (from) {
                "home" -> "flipboard/coverstories"
                else -> sectionId
            }
        )
        UserStateHolder.setUrl(modifiedUri.toString())
        UserStateHolder.setReferUrl(referUrl)

        val promotionId = modifiedUri.getQueryParameter("promotion_id")
        // A promotion id is saved to the no-backup preferences only when from is exactly
        // "promotion" and promotion_id is present.
        if (from == "promotion" && promotionId != null) {
            getGlobalNoBackupSharedPrefs()
                .edit()
                .putString("install_promotion_id", promotionId)
                .apply()
        }
        return close
    }



    /**
     * Each attribution update overwrites all three values, including with null when the
     * attribution lacks a field.
     */
    private fun onAttributionChanged(attribution: AdjustAttribution) {
        token = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }

    /**
     * Sets a unique user ID on the Adjust session.
     */
    fun addUniqueId(udid: String) {
        Adjust.addSessionCallbackParameter("unique_id", udid)
    }

    fun addUid(uid: String) {
        Adjust.addSessionCallbackParameter("uid", uid)
    }

    /**
     * Forwards activity resume and pause events to Adjust.
     */
    private class AdjustActivityCallbacks : Application.ActivityLifecycleCallbacks {

        /**
         * Adjust.onCreate runs once in initialize, not once per activity.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Adjust.onCreate() is called once in initialize() — not per-activity.
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityStarted(activity: Activity) {
            // No-op
        }

        override fun onActivityStopped(activity: Activity) {
            // No-op
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            // No-op
        }

        override fun onActivityDestroyed(activity: Activity) {
            // No-op
        }
    }
}
