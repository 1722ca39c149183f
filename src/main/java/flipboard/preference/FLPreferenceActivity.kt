/*
 * Hosts the settings screens in one activity. It picks a fragment and a toolbar title from the
 * target-screen extra. On first creation, it commits that fragment and submits a usage event. On
 * recreation, it restores only the title saved in onSaveInstanceState. For the main screen, a back
 * stack listener puts the settings title back once every pushed sub-screen is popped. The static
 * start helpers build the intent with a new-task flag and can pass the target screen as an
 * ordinal.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent
import app.res3.IdRes
import res.LayoutRes
import app.res3.StringRes
import settings.EditionPickerFragment
import settings.PushNotificationSettingsFragment
import settings.SettingsFragment
import settings.VideoAutoplayFragment
import settings.WidgetSettingsFragment
import app.ads2.LocationPrompter

/**
 * Activity to launch the settings screen for individual features.
 */
class FLPreferenceActivity : FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Set in onCreate before anything reads it; holds the title that is saved and restored across
     * recreation.
     */
    private lateinit var preferenceToolbar: FLToolbar

    /**
     * Callers pass the ordinal of a value as an extra, so reordering these values changes which
     * screen an existing caller opens.
     */
    enum class TargetScreen {
        Main,
        PushNotifications,
        Widget,
        ReduceDataUsage,
        RegionalEditions
    }

    override fun getUsageKey() = "settings"

    override fun onSupportNavigateUp(): Boolean {
        // Pops a pushed sub-screen first and only falls back to default up navigation when nothing
        // was popped.
        return if (supportFragmentManager.popBackStackImmediate()) true else super.onSupportNavigateUp()
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // Shows the tapped preference's title; returning false reports that the activity did not
        // handle the fragment start itself.
        preferenceToolbar.setTitle(pref.getTitle())
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Forwards every activity result to LocationPrompter, tagged with the settings source.
        LocationPrompter.onLocationSettingsResult(this, requestCode, resultCode, "settings")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.preferenceActivity)
        preferenceToolbar = findViewById<FLToolbar>(IdRes.toolbar)!!
        preferenceToolbar.disableTitleAutoSize()
        setupToolbar(preferenceToolbar)

        // An ordinal outside the enum gives null and falls into the else branches, so for example
        // 9 opens the main settings fragment with the settings title; a missing extra gives Main.
        val targetScreen = TargetScreen.values().getOrNull(
            intent.extras?.getInt(EXTRA_TARGET_SCREEN, TargetScreen.Main.ordinal) ?: TargetScreen.Main.ordinal
        )

        when (targetScreen) {
            TargetScreen.PushNotifications -> preferenceToolbar.setTitle(StringRes.pushNotifications)
            TargetScreen.Widget -> preferenceToolbar.setTitle(StringRes.widget)
            TargetScreen.ReduceDataUsage -> preferenceToolbar.setTitle(StringRes.reduceDataUsage)
            TargetScreen.RegionalEditions -> preferenceToolbar.setTitle(StringRes.regionalEditions)
            else -> {
                preferenceToolbar.setTitle(StringRes.settings)
                // Registered only for the main screen, because only that screen resets the title
                // as sub-screens are popped.
                supportFragmentManager.addOnBackStackChangedListener {
                    resetTitleWhenNoBackStack(this)
                }
            }
        }

        // The fragment is committed only on first creation, since on recreation the fragment
        // manager restores the one already shown.
        if (savedInstanceState == null) {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            val fragment = when (targetScreen) {
                TargetScreen.PushNotifications -> PushNotificationSettingsFragment()
                TargetScreen.Widget -> WidgetSettingsFragment()
                TargetScreen.ReduceDataUsage -> VideoAutoplayFragment()
                TargetScreen.RegionalEditions -> EditionPickerFragment()
                else -> SettingsFragment()
            }
            ft.replace(IdRes.fragmentContainer, fragment)
            ft.commit()
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                .submit()
        } else {
            // Recreation restores the title that was current when the state was saved, such as a
            // sub-screen title.
            preferenceToolbar.title = savedInstanceState.getCharSequence(STATE_TITLE)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence(STATE_TITLE, preferenceToolbar.title)
    }

    companion object {
        private const val EXTRA_TARGET_SCREEN = "extra_target_screen"
        private const val STATE_TITLE = "saved_state_title"

        private fun createIntent(context: Context): Intent {
            val intent = Intent(context, FLPreferenceActivity::class.java)
            // The new-task flag lets these helpers start the activity from a context that is not
            // an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }

        /**
         * Starts the preference activity.
         */
        @JvmStatic
        fun start(context: Context) {
            val intent = createIntent(context)
            context.startActivity(intent)
        }

        /**
         * Starts the preference activity and jumps straight to the screen of the user's choice
         */
        @JvmStatic
        fun startWithScreen(context: Context, targetScreen: TargetScreen) {
            val intent = createIntent(context)
            // The ordinal is read back in onCreate through TargetScreen.values().getOrNull.
            intent.putExtra(EXTRA_TARGET_SCREEN, targetScreen.ordinal)
            context.startActivity(intent)
        }

        /**
         * Runs on every back stack change of the main screen.
         */
        private fun resetTitleWhenNoBackStack(activity: FLPreferenceActivity) {
            // Only reset the title, if the back stack is empty.
            if (activity.supportFragmentManager.backStackEntryCount == 0) {
                activity.preferenceToolbar.setTitle(StringRes.settings)
            }
        }
    }
}
