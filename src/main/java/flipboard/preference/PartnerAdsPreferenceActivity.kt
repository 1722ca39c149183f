/*
 * An activity for partner ad preferences. On every create, it sets its layout and a toolbar titled
 * with the settings string, then replaces the fragment container with a FlintOverrideFragment.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import app.res3.IdRes
import res.LayoutRes
import app.res3.StringRes
import settings.FlintOverrideFragment

/**
 * Activity to show partner ad preferences.
 */
class PartnerAdsPreferenceActivity : FlipboardActivity() {

    /**
     * Assigned in onCreate right after the content view is set, so findViewById can locate the
     * toolbar.
     */
    private lateinit var preferenceToolbar: FLToolbar

    override fun getUsageKey(): String {
        return "partner_ads_settings"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.partnerAdsPreferenceActivity)
        preferenceToolbar = findViewById<FLToolbar>(IdRes.toolbar)!!
        preferenceToolbar.disableTitleAutoSize()
        setupToolbar(preferenceToolbar)
        preferenceToolbar.setTitle(StringRes.settings)

        val fm = supportFragmentManager
        // The replace runs whether or not saved state exists, so each create commits a new
        // fragment instance.
        fm.beginTransaction()
            .replace(IdRes.fragmentContainer, FlintOverrideFragment())
            .commit()
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PartnerAdsPreferenceActivity::class.java)
            // The new-task flag lets start be called with a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
