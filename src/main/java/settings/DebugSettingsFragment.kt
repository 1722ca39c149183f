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
import flipboard.service.DebugOverrides
import flipboard.service.GlobalPrefs
import app.android.util.BottomSheetUtil

class DebugSettingsFragment : PreferenceFragmentCompat() {

    private fun addAmazonCategory(ctx: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(ctx)
        category.P0("Amazon")
        category.B0(false)
        screen.W0(category)
        category.v0("pref_key_enable_ads")

        val amazonTestMode = CheckBoxPreference(ctx)
        amazonTestMode.D0("pref_key_enable_amazon_aps_test_mode")
        amazonTestMode.P0("Enable Amazon ads test mode")
        amazonTestMode.u0(false)
        amazonTestMode.G0 { pref, enableTestMode ->
            onAmazonTestModeChanged(ctx, pref, enableTestMode)
        }
        amazonTestMode.B0(false)
        category.W0(amazonTestMode)
    }

    private fun onAmazonTestModeChanged(ctx: Context, pref: Preference, enableTestMode: Any?): Boolean {
        MessageHelper.showToast(ctx, "Test mode " + (if (enableTestMode == true) "enabled" else "disabled"))
        return true
    }

    private fun addFlintCategory(ctx: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(ctx)
        category.P0("Flint")
        category.B0(false)
        screen.W0(category)
        category.v0("pref_key_enable_ads")

        val flintBaseUrlPref = Preference(ctx)
        flintBaseUrlPref.P0("Flint base URL")
        flintBaseUrlPref.M0(DebugOverrides.getFlintBaseUrl())
        flintBaseUrlPref.H0 { clicked ->
            onFlintBaseUrlClicked(ctx, flintBaseUrlPref, clicked)
        }
        flintBaseUrlPref.B0(false)
        category.W0(flintBaseUrlPref)

        val adOverridePref = Preference(ctx)
        adOverridePref.P0("Ad override")
        adOverridePref.M0(readAdOverride())
        adOverridePref.H0 { clicked ->
            onAdOverrideClicked(ctx, adOverridePref, clicked)
        }
        adOverridePref.B0(false)
        category.W0(adOverridePref)

        val orderOverridePref = Preference(ctx)
        orderOverridePref.P0("Order override")
        orderOverridePref.M0(readOrderOverride())
        orderOverridePref.H0 { clicked ->
            onOrderOverrideClicked(ctx, orderOverridePref, clicked)
        }
        orderOverridePref.B0(false)
        category.W0(orderOverridePref)

        val cap = ListPreference(ctx)
        cap.D0("pref_key_persistent_video_ad_frequency_cap_override")
        cap.P0("Persistent Video Ad Frequency Cap Override")
        cap.N0(ListPreference.SimpleSummaryProvider.getInstance())
        cap.d1("Persistent Video Ad Frequency Cap Override")
        val presentations: Array<String?> = arrayOf(
                "(No override, default: " + AppSettings.getConfig().showPersistentVideoTimeoutSeconds + "s)",
                "Disable frequency cap",
                "30 seconds",
                "1 minute (60s)",
                "5 minutes (300s)",
                "1 hour (3600s)"
        )
        cap.k1(presentations)
        val valuesAndDescriptions: Array<String> = arrayOf("-1", "0", "30", "60", "300", "3600")
        cap.l1(valuesAndDescriptions)
        cap.u0("-1")
        cap.B0(false)
        category.W0(cap)
    }

    private fun onFlintBaseUrlClicked(ctx: Context, flintBaseUrlPref: Preference, clicked: Preference): Boolean {
        DebugOverrides.showBaseUrlDialog(ctx) {
            flintBaseUrlPref.M0(DebugOverrides.getFlintBaseUrl())
            MessageHelper.showToast(ctx, "Flint base URL changed")
        }
        return true
    }

    private fun onAdOverrideClicked(ctx: Context, adOverridePref: Preference, clicked: Preference): Boolean {
        DebugOverrides.showAdOverrideDialog(ctx) {
            adOverridePref.M0(readAdOverride())
        }
        return true
    }

    private fun onOrderOverrideClicked(ctx: Context, orderOverridePref: Preference, clicked: Preference): Boolean {
        DebugOverrides.showOrderOverrideDialog(ctx) {
            orderOverridePref.M0(readOrderOverride())
        }
        return true
    }

    private fun addGamCategory(ctx: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(ctx)
        category.P0("GAM")
        category.B0(false)
        screen.W0(category)
        category.v0("pref_key_enable_ads")

        val gamDirectRequest = CheckBoxPreference(ctx)
        gamDirectRequest.D0("pref_key_enable_dfp_direct_request")
        gamDirectRequest.P0("Enable GAM direct request")
        gamDirectRequest.u0(false)
        gamDirectRequest.B0(false)
        category.W0(gamDirectRequest)

        val gamDebugMenu = CheckBoxPreference(ctx)
        gamDebugMenu.D0("pref_key_enable_dfp_debug_menu_in_toolbar")
        gamDebugMenu.P0("Enable GAM debug menu in Toolbar overflow")
        gamDebugMenu.K0(false)
        gamDebugMenu.u0(false)
        gamDebugMenu.G0 { pref, enable ->
            onGamDebugMenuChanged(ctx, pref, enable)
        }
        gamDebugMenu.B0(false)
        category.W0(gamDebugMenu)

        val adUnitIdOverride = Preference(ctx)
        adUnitIdOverride.P0("GAM Ad Unit ID Override")
        adUnitIdOverride.M0(readGamAdUnitOverride())
        adUnitIdOverride.H0 { clicked: Preference ->
            onGamAdUnitClicked(ctx, adUnitIdOverride, clicked)
        }
        adUnitIdOverride.B0(false)
        category.W0(adUnitIdOverride)

        val preRollAdUnitIdOverride = Preference(ctx)
        preRollAdUnitIdOverride.P0("Pre-roll Ad Unit ID Override")
        preRollAdUnitIdOverride.M0(readPreRollAdUnitOverride())
        preRollAdUnitIdOverride.H0 { clicked ->
            onPreRollClicked(ctx, preRollAdUnitIdOverride, clicked)
        }
        preRollAdUnitIdOverride.B0(false)
        category.W0(preRollAdUnitIdOverride)

        val flcpmOverride = Preference(ctx)
        flcpmOverride.P0("FLCPM Override")
        flcpmOverride.M0(readFlclpmOverride())
        flcpmOverride.H0 { clicked ->
            onFlclpmClicked(ctx, flcpmOverride, clicked)
        }
        flcpmOverride.B0(false)
        category.W0(flcpmOverride)
    }

    private fun onGamDebugMenuChanged(ctx: Context, pref: Preference, enable: Any?): Boolean {
        MessageHelper.showToast(ctx, "GAM debug menu " + (if (enable == true) "enabled" else "disabled"))
        return true
    }

    private fun onGamAdUnitClicked(ctx: Context, gamAdUnitPref: Preference, clicked: Preference): Boolean {
        AdOverrideSettings.showUnitIdOverrideDialog(ctx) {
            gamAdUnitPref.M0(readGamAdUnitOverride())
        }
        return true
    }

    private fun onPreRollClicked(ctx: Context, preRollAdUnitPref: Preference, clicked: Preference): Boolean {
        AdOverrideSettings.showPrerollAdOverrideDialog(ctx) {
            preRollAdUnitPref.M0(readPreRollAdUnitOverride())
        }
        return true
    }

    private fun onFlclpmClicked(ctx: Context, flclpmOverridePref: Preference, clicked: Preference): Boolean {
        AdOverrideSettings.showFlcpmOverrideDialog(ctx) {
            flclpmOverridePref.M0(readFlclpmOverride())
        }
        return true
    }

    private fun addGeneralCategory(ctx: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(ctx)
        category.P0("General")
        category.B0(false)
        screen.W0(category)
        category.v0("pref_key_enable_ads")

        val adFetchToast = CheckBoxPreference(ctx)
        adFetchToast.D0("pref_key_enable_ad_fetch_toast")
        adFetchToast.P0("Enable ad fetch toast")
        adFetchToast.u0(false)
        adFetchToast.B0(false)
        category.W0(adFetchToast)

        val adPrepOverrideFlipping = ListPreference(ctx)
        adPrepOverrideFlipping.D0("pref_key_ad_prep_override_flipping")
        adPrepOverrideFlipping.P0("Ad Prep Override (Flipping)")
        adPrepOverrideFlipping.N0(ListPreference.SimpleSummaryProvider.getInstance())
        adPrepOverrideFlipping.d1("Ad Prep Override (Flipping)")
        adPrepOverrideFlipping.k1(arrayOf(
                "(No override, default: " + AppSettings.getConfig().adPrep + ")",
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        adPrepOverrideFlipping.l1(arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        adPrepOverrideFlipping.u0("-1")
        adPrepOverrideFlipping.B0(false)
        category.W0(adPrepOverrideFlipping)

        val adPrepOverrideNgl = ListPreference(ctx)
        adPrepOverrideNgl.D0("pref_key_ad_prep_override_ngl")
        adPrepOverrideNgl.P0("Ad Prep Override (NGL)")
        adPrepOverrideNgl.N0(ListPreference.SimpleSummaryProvider.getInstance())
        adPrepOverrideNgl.d1("Ad Prep Override (NGL)")
        adPrepOverrideNgl.k1(arrayOf(
                "(No override, default: " + AppSettings.getConfig().adPrepNGL + ")",
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        adPrepOverrideNgl.l1(arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        adPrepOverrideNgl.u0("-1")
        adPrepOverrideNgl.B0(false)
        category.W0(adPrepOverrideNgl)

        val adInsertionRangeOverrideFlipping = ListPreference(ctx)
        adInsertionRangeOverrideFlipping.D0("pref_key_ad_insertion_range_override_flipping")
        adInsertionRangeOverrideFlipping.P0("Ad Insertion Range Override (Flipping)")
        adInsertionRangeOverrideFlipping.N0(ListPreference.SimpleSummaryProvider.getInstance())
        adInsertionRangeOverrideFlipping.d1("Ad Insertion Range Override (Flipping)")
        adInsertionRangeOverrideFlipping.k1(arrayOf(
                "(No override, default: " + AppSettings.getConfig().adInsertionRange.coerceAtLeast(1) + ")",
                "1", "2", "3", "4", "5"))
        adInsertionRangeOverrideFlipping.l1(arrayOf("-1", "1", "2", "3", "4", "5"))
        adInsertionRangeOverrideFlipping.u0("-1")
        adInsertionRangeOverrideFlipping.B0(false)
        category.W0(adInsertionRangeOverrideFlipping)

        val adInsertionRangeOverrideNgl = ListPreference(ctx)
        adInsertionRangeOverrideNgl.D0("pref_key_ad_insertion_range_override_ngl")
        adInsertionRangeOverrideNgl.P0("Ad Insertion Range Override (NGL)")
        adInsertionRangeOverrideNgl.N0(ListPreference.SimpleSummaryProvider.getInstance())
        adInsertionRangeOverrideNgl.d1("Ad Insertion Range Override (NGL)")
        adInsertionRangeOverrideNgl.k1(arrayOf(
                "(No override, default: " + AppSettings.getConfig().adInsertionRangeNGL.coerceAtLeast(1) + ")",
                "1", "2", "3", "4", "5"))
        adInsertionRangeOverrideNgl.l1(arrayOf("-1", "1", "2", "3", "4", "5"))
        adInsertionRangeOverrideNgl.u0("-1")
        adInsertionRangeOverrideNgl.B0(false)
        category.W0(adInsertionRangeOverrideNgl)

        val copyDebugReportUrl = Preference(ctx)
        copyDebugReportUrl.P0("Copy the last ad report's S3 url")
        copyDebugReportUrl.M0(DebugSettingsFragment.lastAdReportUrl)
        copyDebugReportUrl.B0(false)
        copyDebugReportUrl.H0 {
            onCopyReportUrlClicked(ctx, copyDebugReportUrl)
        }
        category.W0(copyDebugReportUrl)
    }

    private fun onCopyReportUrlClicked(ctx: Context, copyDebugReportUrl: Preference): Boolean {
        BottomSheetUtil.copyToClipboard(ctx, lastAdReportUrl)
        Toast.makeText(ctx, "Copied!", Toast.LENGTH_LONG).show()
        return true
    }

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        preferenceManager.r("flipboard_settings")

        val ctx: Context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)

        val enableAds = SwitchPreferenceCompat(ctx)
        enableAds.D0("pref_key_enable_ads")
        enableAds.P0("Enable ads")
        enableAds.M0("(currently only applies to Flipping UI)")
        enableAds.u0(true)
        enableAds.B0(false)
        screen.W0(enableAds)

        O0(screen)

        addGeneralCategory(ctx, screen)
        addFlintCategory(ctx, screen)
        addGamCategory(ctx, screen)
        addAmazonCategory(ctx, screen)
    }

    companion object {
        private fun readAdOverride(): String {
            return DebugOverrides.getAdOverride() ?: "(No override)"
        }

        private fun readOrderOverride(): String {
            return DebugOverrides.getOrderOverride() ?: "(No override)"
        }

        private fun readGamAdUnitOverride(): String {
            return AdOverrideSettings.getGamUnitIdOverride() ?: "(No override)"
        }

        private fun readPreRollAdUnitOverride(): String {
            return AdOverrideSettings.getPrerollAdUnitIdOverride() ?: "(No override)"
        }

        private fun readFlclpmOverride(): String {
            return AdOverrideSettings.getFlcpmOverride() ?: "(No override)"
        }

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
