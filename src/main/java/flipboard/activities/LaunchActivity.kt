/*
 * Entry activity that routes app start-up. onCreate initialises the core and finishes at once when
 * it is not the task root, unless started from a custom shortcut. It then sets orientation, logs
 * widget taps, and starts the next screen. On first launch, a stored Play Store referral link is
 * opened if valid; otherwise the first-launch intent starts. Later launches go straight to home.
 * onStart runs Branch setup through LaunchViewModel, and the activity finishes only when that
 * setup's callback fires.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.activity.viewModels
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.RaldaTecActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.ActivityIntents
import json.JsonUtil
import app.usage.UsageEvents
import app.ads2.FlipLog
import app.ads2.LinkOpener

class LaunchActivity : HiltAppCompatActivity() {

    private val viewModel: LaunchViewModel by viewModels()

    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)
        CoreInitializer.initialize(this)
        val launchIntent = intent
        var isFromCustomShortcut = launchIntent.getBooleanExtra("from_custom_shortcut", false)
        // A launch that is not the task root is dropped unless it came from a custom shortcut.
        if (!isTaskRoot && !isFromCustomShortcut) {
            finish()
            return
        }

        if (isFromCustomShortcut) {
            // Override referrer to `app_icon`
            FlipboardManager.instance.referrer = "app_icon"
        }


        // Tablets follow the user's orientation setting, while phones are locked to portrait.
        requestedOrientation =
            if (FlipboardManager.instance.isTabletMode) ActivityInfo.SCREEN_ORIENTATION_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        if (intent.getStringExtra("launch_from") == "widget") {
            UsageEvents.widgetTap(intent, null, null, null)
        }

        if (FlipboardManager.instance.isFirstLaunch()) {
            var response: LengthenURLResponse? = null
            // The referral is a stored JSON string; if it is missing or blank, response stays
            // null.
            val playstoreReferral =
                FlipboardManager.instance.prefs.getString("key_playstore_flipit_redirect", null)
            if (playstoreReferral != null && !playstoreReferral.isBlank()) {
                if (FlipLog.main.isEnabled) {
                    Log.i(FlipLog.tag, "LaunchActivity has a playstore referral")
                }
                response =
                    JsonUtil.fromJson(playstoreReferral, LengthenURLResponse::class.java)
            }

            // The !! below depends on isValidResponse rejecting a null response.
            if (LinkOpener.isValidResponse(response)) {
                if (FlipLog.main.isEnabled) {
                    Log.i(FlipLog.tag, "LaunchActivity handling flipit referral")
                }
                LinkOpener.openResolvedLink(
                    this,
                    response!!.result,
                    "firstlaunch",
                    null
                )
                // The preference is removed after opening, so the referral link is handled only
                // once.
                val editor = FlipboardManager.instance.prefs.edit()
                editor.remove("key_playstore_flipit_redirect")
                editor.apply()
            } else {
                if (FlipLog.main.isEnabled) {
                    Log.i(FlipLog.tag, "LaunchActivity - either no or not a valid lengthenURLResponse")
                }
                // With no usable referral, the first-launch intent starts with a flag asking it to
                // subscribe to the Play Store referral.
                val subscribeToGoogleTabletStream =
                    ActivityIntents.createLaunchIntent(this, "firstlaunch")
                subscribeToGoogleTabletStream.putExtra("subscribe_to_play_store_referral", true)
                startActivity(subscribeToGoogleTabletStream)
            }
        } else {
            // Later launches open the home screen with navFrom "startup" and no transition
            // animation.
            startActivity(createIntent(this, "startup"))
            overridePendingTransition(0, 0)
        }
    }


    override fun onStart() {
        super.onStart()
        // finish runs in the completion callback, so this activity stays alive until Branch setup
        // reports back.
        viewModel.setupBranch(this) {
            finish()
        }
    }

    companion object {

        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            // The HOME_CAROUSEL type selects the carousel home; any other type selects
            // RaldaTecActivity.
            val carouselEnabled =
                FlipboardManager.instance.carouselType == FlipboardManager.CarouselType.HOME_CAROUSEL

            return if (carouselEnabled)
                HomeCarouselActivity.buildIntent(context, navFrom)
            else
                RaldaTecActivity.buildIntent(context)
        }
    }
}
