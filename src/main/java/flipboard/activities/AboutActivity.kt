/*
 * Builds the about screen: it fills text views with the version name, device name, minor version
 * and udid, hides the token, login-type and onboarding rows, and wires the terms, privacy and
 * about rows to web or about pages. When MemoryCache is enabled, a long press on the partner-ads
 * row opens its preference screen. dispatchTouchEvent runs a hidden gesture sequence: a downward
 * swipe, then two rightward swipes. tapCount carries progress between touches, and finishing all
 * three opens a detail page.
 */
package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.hash.MemoryCache
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.util.ActivityIntents
import app.ads2.ShareUtils
import res.R
import app.android.util.MessageFormatter
import ui2.FcmRegistrar
import kotlin.math.abs

class AboutActivity : FlipboardActivity() {
    /**
     * Index of the touch in the current gesture sequence. A down event raises it, and a failed or
     * finished sequence sets it back to 0.
     */
    private var tapCount = 0
    /**
     * Where the latest touch went down, used as the start point when the finger lifts.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    override val referringPage: String
        get() = "about"

    // Counts touches to detect hidden swipe gestures on this screen
    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        // Masking with 0xff keeps only the action code and drops the pointer-index bits.
        // Multi-touch pointer events get their own codes, so they never count as taps.
        val downAndX = me.action and 0x000000ff
        when (downAndX) {
            MotionEvent.ACTION_DOWN -> {
                tapCount++
                touchDownX = me.x
                touchDownY = me.y
            }
            MotionEvent.ACTION_UP -> {
                // Step one is a swipe more than 400 px down that drifts less than 50 px sideways.
                // It returns without resetting tapCount, so the next down event makes it 2.
                if (tapCount == 1 && abs(me.x - touchDownX) < 50.0f && me.y > touchDownY + 400) {
                    return super.dispatchTouchEvent(me)
                }
                // Step two is a rightward swipe of more than 100 px that drifts less than 50 px
                // vertically. It is consumed and keeps tapCount at 2.
                if (tapCount == 2 && abs(me.y - touchDownY) < 50.0f && me.x > touchDownX + 100) {
                    return true
                }
                if (tapCount == 3 && abs(me.y - touchDownY) < 50.0f && me.x > touchDownX + 100) {
                    ShareUtils.openDetailUrl(this, "https://links.example/about-android", null)
                }
                // Any other lift during the second or third touch ends the sequence and swallows
                // the event, so the third touch ends it whether or not it matched.
                if (tapCount > 1) {
                    tapCount = 0
                    return true
                }
                // A first touch that was not the downward swipe resets the count and falls through
                // to normal dispatch.
                tapCount = 0
            }
        }
        // While tapCount is above 1, every event is consumed, including moves, so the views
        // underneath never see the swipes.
        return if (tapCount > 1 || super.dispatchTouchEvent(me)) {
            true
        } else {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns early if the activity is already finishing, so no layout is inflated.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.about_activity)
        val tvVersion = findViewById<TextView>(R.id.about_version)
        val deviceType = findViewById<TextView>(R.id.about_device_name)
        val deviceTypeMetadata = findViewById<TextView>(R.id.about_device_metadata)
        val tvUDID = findViewById<TextView>(R.id.about_udid)
        val tokenView = findViewById<TextView>(R.id.about_token)
        val loginType = findViewById<TextView>(R.id.about_login_type)
        val onboardingTrackerState = findViewById<TextView>(R.id.about_onboarding_by)
        val partnerAds = findViewById<View>(R.id.about_partner_ads)
        if (MemoryCache.isEnabled()) {
            partnerAds.setOnLongClickListener { handlePartnerAdsLongClick(partnerAds, it)  }
        }

        tvVersion.text = MessageFormatter.format("%s %s",
                getString(R.string.version_menu_item), FlipboardManager.instance.versionName)
        deviceType.text = MessageFormatter.format("%s",
                getString(R.string.device_name))
        deviceTypeMetadata.text = "${FlipboardManager.instance.minorVersion}, store"
        tvUDID.text = flipboardManager.udid
        // The callback only hides the token row, so the token itself is never shown here.
        FcmRegistrar.getFcmToken {
            tokenView.visibility = View.GONE
        }
        val uid = flipboardManager.currentUser.uid
        loginType.visibility = View.GONE
        onboardingTrackerState.visibility = View.GONE
        findViewById<View>(R.id.about_terms).setOnClickListener { openTermsOfUse(this, it) }
        findViewById<View>(R.id.about_privacy).setOnClickListener { openPrivacyPolicy(this, it) }
        findViewById<View>(R.id.about_menu).setOnClickListener { openAboutPage(this, it) }
    }

    private fun openTermsOfUse(context: AboutActivity, it: View) {
        ActivityIntents.openWebPage(context, getString(R.string.tos), AppSettings.config().termsOfUseURLString, "about")
    }

    private fun openPrivacyPolicy(context: AboutActivity, it: View) {
        ActivityIntents.openWebPage(context, getString(R.string.privacy_policy), AppSettings.config().privacyPolicyURLString, "about")
    }

    private fun openAboutPage(context: AboutActivity, it: View) {
        ActivityIntents.openAboutPage(context, "about")
    }

    /**
     * Returns true so the long press counts as handled.
     */
    private fun handlePartnerAdsLongClick(partnerAds: View, it: View): Boolean {
        PartnerAdsPreferenceActivity.start(partnerAds.context)
        return true
    }
}
