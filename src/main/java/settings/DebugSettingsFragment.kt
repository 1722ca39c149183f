/*
 * Builds a developer-only ad settings screen entirely in code. onCreatePreferences points the
 * preference manager at the flipboard_settings file, adds a master Enable ads switch, attaches the
 * screen, and then calls the four add*Category helpers, whose call order is the order on screen.
 * Keyed checkboxes and lists save themselves to that file. Keyless rows instead open dialogs from
 * DebugOverrides or AdOverrideSettings, and the dialog callback refreshes the row's summary
 * through the companion read* helpers. Every category depends on the ads switch, so turning ads
 * off greys out the whole tree below it.
 */
package settings

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.AdOverrideSettings
import flipboard.service.AppSettings
import flipboard.service.AdConfig as DebugOverrides
import flipboard.service.GlobalPrefs
import flipboard.service.FlipboardManager
import app.android.util.BottomSheetUtil

class DebugSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Adds the Amazon category with one persisted test-mode checkbox; the change listener only
     * shows a toast, because the checkbox itself writes the boolean under its key.
     */
    private fun addAmazonCategory(ctx: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(ctx)
        category.setTitle("Amazon")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)
        // The library finds the dependency through the preference manager's current screen. This
        // only works because the category has already been added and onCreatePreferences has
        // already called setPreferenceScreen; otherwise pref_key_enable_ads is not found and the
        // library throws an IllegalStateException.
        category.setDependency("pref_key_enable_ads")

        val amazonTestMode = CheckBoxPreference(ctx)
        amazonTestMode.setKey("pref_key_enable_amazon_aps_test_mode")
        amazonTestMode.setTitle("Enable Amazon ads test mode")
        amazonTestMode.setDefaultValue(false)
        // Runs before the new value is stored; because onAmazonTestModeChanged returns true, the
        // change is accepted and persisted.
        amazonTestMode.setOnPreferenceChangeListener { pref, enableTestMode ->
            onAmazonTestModeChanged(ctx, pref, enableTestMode)
        }
        amazonTestMode.setIconSpaceReserved(false)
        category.addPreference(amazonTestMode)
    }

    /**
     * The new value arrives untyped, so only an actual true reads as enabled; false or null both
     * show 'Test mode disabled'.
     */
    private fun onAmazonTestModeChanged(ctx: Context, pref: Preference, enableTestMode: Any?): Boolean {
        MessageHelper.showToast(ctx, "Test mode " + (if (enableTestMode == true) "enabled" else "disabled"))
        return true
    }

    /**
     * Adds the Flint category: three keyless rows whose values live in DebugOverrides and appear
     * only as summaries, plus a persisted list for the video ad frequency cap.
     */
    private fun addFlintCategory(ctx: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(ctx)
        category.setTitle("Flint")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)
        category.setDependency("pref_key_enable_ads")

        val flintBaseUrlPref = Preference(ctx)
        flintBaseUrlPref.setTitle("Flint base URL")
        // The summary is read once here and is refreshed only by the click handler's callback, not
        // when the value changes anywhere else.
        flintBaseUrlPref.setSummary(DebugOverrides.getFlintBaseUrl())
        flintBaseUrlPref.setOnPreferenceClickListener { clicked ->
            onFlintBaseUrlClicked(ctx, flintBaseUrlPref, clicked)
        }
        flintBaseUrlPref.setIconSpaceReserved(false)
        category.addPreference(flintBaseUrlPref)

        val adOverridePref = Preference(ctx)
        adOverridePref.setTitle("Ad override")
        adOverridePref.setSummary(readAdOverride())
        adOverridePref.setOnPreferenceClickListener { clicked ->
            onAdOverrideClicked(ctx, adOverridePref, clicked)
        }
        adOverridePref.setIconSpaceReserved(false)
        category.addPreference(adOverridePref)

        val orderOverridePref = Preference(ctx)
        orderOverridePref.setTitle("Order override")
        orderOverridePref.setSummary(readOrderOverride())
        orderOverridePref.setOnPreferenceClickListener { clicked ->
            onOrderOverrideClicked(ctx, orderOverridePref, clicked)
        }
        orderOverridePref.setIconSpaceReserved(false)
        category.addPreference(orderOverridePref)

        // Stores the chosen cap under its key as a string of seconds. Labels and values are paired
        // by index, so both arrays must keep the same length and order.
        val cap = ListPreference(ctx)
        cap.setKey("pref_key_persistent_video_ad_frequency_cap_override")
        cap.setTitle("Persistent Video Ad Frequency Cap Override")
        // The summary shows the label of the stored value, e.g. a stored "300" displays '5 minutes
        // (300s)'.
        cap.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        cap.setDialogTitle("Persistent Video Ad Frequency Cap Override")
        // The first label embeds the remote default read when the screen is built, e.g. a config
        // timeout of 120 shows '(No override, default: 120s)'.
        val presentations: Array<String?> = arrayOf(
                "(No override, default: " + AppSettings.getConfig().showPersistentVideoTimeoutSeconds + "s)",
                "Disable frequency cap",
                "30 seconds",
                "1 minute (60s)",
                "5 minutes (300s)",
                "1 hour (3600s)"
        )
        cap.setEntries(presentations)
        // "-1" pairs with the no-override label and "0" with 'Disable frequency cap'; the other
        // values are plain seconds.
        val valuesAndDescriptions: Array<String> = arrayOf("-1", "0", "30", "60", "300", "3600")
        cap.setEntryValues(valuesAndDescriptions)
        // Used only when nothing is stored yet, so a fresh install starts with no override.
        cap.setDefaultValue("-1")
        cap.setIconSpaceReserved(false)
        category.addPreference(cap)
    }

    /**
     * Opens the base URL dialog. The lambda re-reads the URL into this row's summary and shows a
     * toast, and returning true marks the click as handled.
     */
    private fun onFlintBaseUrlClicked(ctx: Context, flintBaseUrlPref: Preference, clicked: Preference): Boolean {
        DebugOverrides.showBaseUrlDialog(ctx) {
            flintBaseUrlPref.setSummary(DebugOverrides.getFlintBaseUrl())
            MessageHelper.showToast(ctx, "Flint base URL changed")
        }
        return true
    }

    /**
     * Works like the base URL row, refreshing through readAdOverride so a cleared override shows
     * '(No override)'.
     */
    private fun onAdOverrideClicked(ctx: Context, adOverridePref: Preference, clicked: Preference): Boolean {
        DebugOverrides.showAdOverrideDialog(ctx) {
            adOverridePref.setSummary(readAdOverride())
        }
        return true
    }

    /**
     * Works like onAdOverrideClicked, but for the order override.
     */
    private fun onOrderOverrideClicked(ctx: Context, orderOverridePref: Preference, clicked: Preference): Boolean {
        DebugOverrides.showOrderOverrideDialog(ctx) {
            orderOverridePref.setSummary(readOrderOverride())
        }
        return true
    }

    /**
     * Adds the GAM category: two persisted checkboxes and three keyless override rows backed by
     * AdOverrideSettings, each refreshed from its read* helper when its dialog calls back.
     */
    private fun addGamCategory(ctx: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(ctx)
        category.setTitle("GAM")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)
        category.setDependency("pref_key_enable_ads")

        val gamDirectRequest = CheckBoxPreference(ctx)
        gamDirectRequest.setKey("pref_key_enable_dfp_direct_request")
        gamDirectRequest.setTitle("Enable GAM direct request")
        gamDirectRequest.setDefaultValue(false)
        gamDirectRequest.setIconSpaceReserved(false)
        category.addPreference(gamDirectRequest)

        val gamDebugMenu = CheckBoxPreference(ctx)
        gamDebugMenu.setKey("pref_key_enable_dfp_debug_menu_in_toolbar")
        gamDebugMenu.setTitle("Enable GAM debug menu in Toolbar overflow")
        // Lets the long title wrap instead of being cut to one line.
        gamDebugMenu.setSingleLineTitle(false)
        gamDebugMenu.setDefaultValue(false)
        gamDebugMenu.setOnPreferenceChangeListener { pref, enable ->
            onGamDebugMenuChanged(ctx, pref, enable)
        }
        gamDebugMenu.setIconSpaceReserved(false)
        category.addPreference(gamDebugMenu)

        val adUnitIdOverride = Preference(ctx)
        adUnitIdOverride.setTitle("GAM Ad Unit ID Override")
        adUnitIdOverride.setSummary(readGamAdUnitOverride())
        adUnitIdOverride.setOnPreferenceClickListener { clicked: Preference ->
            onGamAdUnitClicked(ctx, adUnitIdOverride, clicked)
        }
        adUnitIdOverride.setIconSpaceReserved(false)
        category.addPreference(adUnitIdOverride)

        val preRollAdUnitIdOverride = Preference(ctx)
        preRollAdUnitIdOverride.setTitle("Pre-roll Ad Unit ID Override")
        preRollAdUnitIdOverride.setSummary(readPreRollAdUnitOverride())
        preRollAdUnitIdOverride.setOnPreferenceClickListener { clicked ->
            onPreRollClicked(ctx, preRollAdUnitIdOverride, clicked)
        }
        preRollAdUnitIdOverride.setIconSpaceReserved(false)
        category.addPreference(preRollAdUnitIdOverride)

        val flcpmOverride = Preference(ctx)
        flcpmOverride.setTitle("FLCPM Override")
        flcpmOverride.setSummary(readFlclpmOverride())
        flcpmOverride.setOnPreferenceClickListener { clicked ->
            onFlclpmClicked(ctx, flcpmOverride, clicked)
        }
        flcpmOverride.setIconSpaceReserved(false)
        category.addPreference(flcpmOverride)
    }

    /**
     * Only shows a toast, since the checkbox saves the boolean itself; anything other than true,
     * including null, reads as disabled.
     */
    private fun onGamDebugMenuChanged(ctx: Context, pref: Preference, enable: Any?): Boolean {
        MessageHelper.showToast(ctx, "GAM debug menu " + (if (enable == true) "enabled" else "disabled"))
        return true
    }

    /**
     * The callback re-reads gamUnitIdOverride, so the summary matches whatever the dialog saved or
     * cleared.
     */
    private fun onGamAdUnitClicked(ctx: Context, gamAdUnitPref: Preference, clicked: Preference): Boolean {
        AdOverrideSettings.showUnitIdOverrideDialog(ctx) {
            gamAdUnitPref.setSummary(readGamAdUnitOverride())
        }
        return true
    }

    private fun onPreRollClicked(ctx: Context, preRollAdUnitPref: Preference, clicked: Preference): Boolean {
        AdOverrideSettings.showPrerollAdOverrideDialog(ctx) {
            preRollAdUnitPref.setSummary(readPreRollAdUnitOverride())
        }
        return true
    }

    private fun onFlclpmClicked(ctx: Context, flclpmOverridePref: Preference, clicked: Preference): Boolean {
        AdOverrideSettings.showFlcpmOverrideDialog(ctx) {
            flclpmOverridePref.setSummary(readFlclpmOverride())
        }
        return true
    }

    /**
     * Adds the General category: a fetch-toast checkbox, four persisted list overrides for ad prep
     * and insertion range in the Flipping and NGL layouts, and a row that copies the last ad
     * report URL.
     */
    private fun addGeneralCategory(ctx: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(ctx)
        category.setTitle("General")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)
        category.setDependency("pref_key_enable_ads")

        val adFetchToast = CheckBoxPreference(ctx)
        adFetchToast.setKey("pref_key_enable_ad_fetch_toast")
        adFetchToast.setTitle("Enable ad fetch toast")
        adFetchToast.setDefaultValue(false)
        adFetchToast.setIconSpaceReserved(false)
        category.addPreference(adFetchToast)

        val adPrepOverrideFlipping = ListPreference(ctx)
        adPrepOverrideFlipping.setKey("pref_key_ad_prep_override_flipping")
        adPrepOverrideFlipping.setTitle("Ad Prep Override (Flipping)")
        adPrepOverrideFlipping.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        adPrepOverrideFlipping.setDialogTitle("Ad Prep Override (Flipping)")
        // The first label shows the current remote adPrep default. Each list in this category
        // stores "-1" for no override and otherwise the chosen number as a string.
        adPrepOverrideFlipping.setEntries(arrayOf(
                "(No override, default: " + AppSettings.getConfig().adPrep + ")",
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        adPrepOverrideFlipping.setEntryValues(arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        adPrepOverrideFlipping.setDefaultValue("-1")
        adPrepOverrideFlipping.setIconSpaceReserved(false)
        category.addPreference(adPrepOverrideFlipping)

        val adPrepOverrideNgl = ListPreference(ctx)
        adPrepOverrideNgl.setKey("pref_key_ad_prep_override_ngl")
        adPrepOverrideNgl.setTitle("Ad Prep Override (NGL)")
        adPrepOverrideNgl.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        adPrepOverrideNgl.setDialogTitle("Ad Prep Override (NGL)")
        adPrepOverrideNgl.setEntries(arrayOf(
                "(No override, default: " + AppSettings.getConfig().adPrepNGL + ")",
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        adPrepOverrideNgl.setEntryValues(arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        adPrepOverrideNgl.setDefaultValue("-1")
        adPrepOverrideNgl.setIconSpaceReserved(false)
        category.addPreference(adPrepOverrideNgl)

        val adInsertionRangeOverrideFlipping = ListPreference(ctx)
        adInsertionRangeOverrideFlipping.setKey("pref_key_ad_insertion_range_override_flipping")
        adInsertionRangeOverrideFlipping.setTitle("Ad Insertion Range Override (Flipping)")
        adInsertionRangeOverrideFlipping.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        adInsertionRangeOverrideFlipping.setDialogTitle("Ad Insertion Range Override (Flipping)")
        // Insertion range choices start at 1, and the default shown in the first label is raised
        // to at least 1, e.g. a config range of 0 is displayed as 'default: 1'.
        adInsertionRangeOverrideFlipping.setEntries(arrayOf(
                "(No override, default: " + AppSettings.getConfig().adInsertionRange.coerceAtLeast(1) + ")",
                "1", "2", "3", "4", "5"))
        adInsertionRangeOverrideFlipping.setEntryValues(arrayOf("-1", "1", "2", "3", "4", "5"))
        adInsertionRangeOverrideFlipping.setDefaultValue("-1")
        adInsertionRangeOverrideFlipping.setIconSpaceReserved(false)
        category.addPreference(adInsertionRangeOverrideFlipping)

        val adInsertionRangeOverrideNgl = ListPreference(ctx)
        adInsertionRangeOverrideNgl.setKey("pref_key_ad_insertion_range_override_ngl")
        adInsertionRangeOverrideNgl.setTitle("Ad Insertion Range Override (NGL)")
        adInsertionRangeOverrideNgl.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        adInsertionRangeOverrideNgl.setDialogTitle("Ad Insertion Range Override (NGL)")
        adInsertionRangeOverrideNgl.setEntries(arrayOf(
                "(No override, default: " + AppSettings.getConfig().adInsertionRangeNGL.coerceAtLeast(1) + ")",
                "1", "2", "3", "4", "5"))
        adInsertionRangeOverrideNgl.setEntryValues(arrayOf("-1", "1", "2", "3", "4", "5"))
        adInsertionRangeOverrideNgl.setDefaultValue("-1")
        adInsertionRangeOverrideNgl.setIconSpaceReserved(false)
        category.addPreference(adInsertionRangeOverrideNgl)

        val copyDebugReportUrl = Preference(ctx)
        copyDebugReportUrl.setTitle("Copy the last ad report's S3 url")
        // Read once when the screen is built, so a URL saved while the screen is open does not
        // appear here, although a click copies the value stored at that moment.
        copyDebugReportUrl.setSummary(DebugSettingsFragment.lastAdReportUrl)
        copyDebugReportUrl.setIconSpaceReserved(false)
        copyDebugReportUrl.setOnPreferenceClickListener {
            onCopyReportUrlClicked(ctx, copyDebugReportUrl)
        }
        category.addPreference(copyDebugReportUrl)
    }

    /**
     * Copies the value stored at click time, which is an empty string when none was saved, then
     * confirms with a long toast.
     */
    private fun onCopyReportUrlClicked(ctx: Context, copyDebugReportUrl: Preference): Boolean {
        BottomSheetUtil.copyToClipboard(ctx, lastAdReportUrl)
        Toast.makeText(ctx, "Copied!", Toast.LENGTH_LONG).show()
        return true
    }

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        // Must run before any keyed preference is attached, so every keyed preference on this
        // screen reads and writes the flipboard_settings file instead of the default shared
        // preferences.
        preferenceManager.setSharedPreferencesName("flipboard_settings")

        val ctx: Context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)

        val enableAds = SwitchPreferenceCompat(ctx)
        enableAds.setKey("pref_key_enable_ads")
        enableAds.setTitle("Enable ads")
        enableAds.setSummary("(currently only applies to Flipping UI)")
        // Ads default to on, so the dependent categories start enabled on a fresh install.
        enableAds.setDefaultValue(true)
        enableAds.setIconSpaceReserved(false)
        screen.addPreference(enableAds)

        // Must come before the add*Category calls, because their setDependency lookups search the
        // manager's current screen.
        setPreferenceScreen(screen)

        // The call order here sets the order of the categories on screen, below the Enable ads
        // switch.
        addGeneralCategory(ctx, screen)
        addFlintCategory(ctx, screen)
        addGamCategory(ctx, screen)
        addAmazonCategory(ctx, screen)
    }

    companion object {
        /**
         * Each read* helper returns the current override, or '(No override)' when it is null, so
         * every summary has readable text for the empty state.
         */
        private fun readAdOverride(): String {
            return DebugOverrides.getAdOverride() ?: "(No override)"
        }

        private fun readOrderOverride(): String {
            return DebugOverrides.getOrderOverride() ?: "(No override)"
        }

        private fun readGamAdUnitOverride(): String {
            return AdOverrideSettings.gamUnitIdOverride ?: "(No override)"
        }

        private fun readPreRollAdUnitOverride(): String {
            return AdOverrideSettings.prerollAdUnitIdOverride ?: "(No override)"
        }

        private fun readFlclpmOverride(): String {
            return AdOverrideSettings.flcpmOverride ?: "(No override)"
        }

        /** Shows [message] to the developer in a long toast. */
        fun showDebugMessage(message: String) {
            // The toast is built inside the runOnMainOrPost lambda with the application context,
            // so it does not depend on this fragment being attached.
            val manager = FlipboardManager.instance
            manager.runOnMainOrPost { Toast.makeText(manager.appContext, message, Toast.LENGTH_LONG).show() }
        }

        /**
         * Stored in the global shared preferences, not in flipboard_settings. The getter turns a
         * missing or null value into an empty string, and the setter writes asynchronously with
         * apply.
         */
        var lastAdReportUrl: String
            get() = GlobalPrefs.getGlobalSharedPrefs()
                    .getString("last_ad_report_url", "") ?: ""
            set(value) {
                GlobalPrefs.getGlobalSharedPrefs()
                        .edit()
                        .putString("last_ad_report_url", value)
                        .apply()
            }
    }
}
