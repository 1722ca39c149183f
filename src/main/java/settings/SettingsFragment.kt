/*
 * Builds the main settings list in code and keeps the summaries of a few navigation rows current.
 * onCreatePreferences stacks sections for account, features, display, content, data, about and, on
 * internal builds only, debug tools. Which rows appear depends on whether the user is anonymous,
 * limited mode, tablet layout, location support and consent state. Most rows open another fragment
 * by class name, start an activity, or run a click handler here. A listener registered on two
 * GlobalPrefs stores for the fragment's lifetime maps changed keys to rows and recomputes their
 * summaries; the muted authors and content guide rows refresh through their own callbacks.
 */
package settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen

import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder

import events.EditionChangedEvent

import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity as BaseActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.preference.FLCheckBoxPreference
import flipboard.preference.FLPreference
import flipboard.preference.FLPreferenceCategory
import flipboard.service.AppManager
import flipboard.service.AppSettings
import flipboard.service.ContentGuideManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents

import flipboard.util.DarkModeHelper as ActionDialog
import flipboard.service.ActivityUtil
import app.ads2.LocationPrompter
import app.ads2.setTitleFromRes

import app.di.AdIdProvider
import app.di.ConsentManager

import resources.R

import app.android.util.observeOnMainThread

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
     * inline lambda could be collected and stop firing. The same instance is registered in
     * onCreate and must be the one unregistered in onDestroy.
     */
    private val prefChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, s ->
        onPreferenceChanged(preferences, s)
    }

    /**
     * Reached only from the row shown when getCcpaApplies() is true. It does nothing if the host
     * is not a BaseActivity, yet still returns true so the click counts as handled.
     */
    private fun onSocialClick(preference: Preference): Boolean {
        (activity as? BaseActivity)?.let {
            ConsentManager.tryShowPrivacyManager(it)
        }
        return true
    }

    /**
     * Wired to the Ad ID row, which is shown only when getCcpaApplies() is false and
     * isPromptNeeded() is true. The prompt needs a BaseActivity host; with any other host the
     * click is simply swallowed.
     */
    private fun onDebugClick(preference: Preference): Boolean {
        (activity as? BaseActivity)?.let {
            AdIdProvider.showPrompt(it)
        }
        return true
    }

    /**
     * Maps a changed preference key to the navigation row whose summary depends on it. For
     * example, a change to "cache_size" or "cache_location" recomputes the summary of the row
     * keyed "pref_key_content_cache". Unknown or null keys match no branch. findPreference returns
     * null when a row was never added, such as the display mode row on tablets, so the ?.let turns
     * those cases into no-ops.
     */
    private fun onPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        when (key) {
            "pref_key_day_night_mode" -> {
                findPreference<Preference>("pref_key_display_theme")?.let {
                    it.setSummary(ActionDialog.currentTheme().displayName)
                }
            }
            "cache_size",
            "cache_location" -> {
                findPreference<Preference>("pref_key_content_cache")?.let {
                    it.setSummary(CacheSettingsFragment.cacheSummary)
                }
            }
            "mobile_data" -> {
                findPreference<Preference>("pref_key_reduce_data_usage")?.let {
                    it.setSummary(VideoAutoplayFragment.currentDisplayNameResId)
                }
            }
            "pref_key_ngl_toggle" -> {
                findPreference<Preference>("pref_key_display_mode")?.let {
                    it.setSummary(ReadingModeSettingsFragment.currentDisplayNameResId())
                }
            }
        }
    }

    /**
     * Starts the login screen for sign-in (switchMode false) or for account switching (true). On a
     * successful result the app restarts from LaunchActivity; a failed or cancelled login leaves
     * the settings screen as it is.
     */
    private fun launchAccountLogin(switchMode: Boolean) {
        (activity as? BaseActivity)?.let {
            AccountLoginActivity.startForResult(it, "settings", null, switchMode, false, false, false, false, 1337) { loginResult ->
                val context = context ?: return@startForResult
                if (loginResult.isSuccess()) {
                    val launchIntent = LaunchActivity.createIntent(context, "settings")
                    // NEW_TASK together with CLEAR_TASK clears the existing task, including this
                    // settings screen, so the app comes back up from its launch screen after the
                    // login.
                    launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(launchIntent)
                }
            }
        }
    }

    /**
     * Sections appear on screen in the order these calls run. addDebugSection returns at once on
     * non-internal builds, so the debug category only ever shows up last.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Points rows that persist, such as the fullscreen checkbox, at this named file. It must
        // come before the screen is created so that attached rows bind to it.
        preferenceManager.setSharedPreferencesName("flipboard_settings")

        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        addAccountSection(context, preferenceScreen)
        addFeaturesSection(context, preferenceScreen)
        addDisplaySection(context, preferenceScreen)
        addMutedAuthorsSection(context, preferenceScreen)
        addCacheSection(context, preferenceScreen)
        addAboutSection(context, preferenceScreen)
        addDebugSection(context, preferenceScreen)
        setPreferenceScreen(preferenceScreen)
    }

    private fun addAboutSection(context: Context, preferenceScreen: PreferenceScreen) {
        PreferenceCategory(context).also { aboutCategory ->
            aboutCategory.setTitle(R.string.settings_about_category)
            aboutCategory.setIconSpaceReserved(false)
            preferenceScreen.addPreference(aboutCategory)

            Preference(context).also { contactPreference ->
                contactPreference.setTitle(R.string.settings_contact)
                contactPreference.setOnPreferenceClickListener { onContactClick(it) }
                contactPreference.setIconSpaceReserved(false)
                aboutCategory.addPreference(contactPreference)
            }

            Preference(context).also { aboutPreference ->
                aboutPreference.setTitle(R.string.settings_about)
                // Reads as the localized version label, then versionName, a comma, and
                // minorVersion. All of it is computed once, when the screen is built.
                aboutPreference.setSummary("${getString(R.string.settings_version)} ${AppManager.instance.versionName}, ${AppManager.instance.minorVersion}")
                // This row has no click listener, so the preference framework starts this intent
                // itself when the row is tapped.
                aboutPreference.setIntent(Intent(context, AboutActivity::class.java))
                aboutPreference.setIconSpaceReserved(false)
                aboutCategory.addPreference(aboutPreference)
            }

            Preference(context).also { privacyPreference ->
                privacyPreference.setTitle(R.string.settings_privacy_policy)
                // The policy address is read from the current AppSettings at tap time, not when
                // the row is built.
                privacyPreference.setOnPreferenceClickListener { onPrivacyClick(context, it) }
                privacyPreference.setIconSpaceReserved(false)
                aboutCategory.addPreference(privacyPreference)
            }
        }
    }

    private fun onContactClick(preference: Preference): Boolean {
        // activity is null once the fragment is detached; the click is still reported as handled.
        activity?.let {
            ActivityUtil.showFeedback(it, "settings")
        }
        return true
    }

    private fun onPrivacyClick(context: Context, preference: Preference): Boolean {
        ActivityIntents.openWebPage(context,
                getString(R.string.settings_privacy_policy),
                AppSettings.current().privacyPolicyURLString,
                "settings")
        return true
    }

    /**
     * The category has no title, and hideEmptyTitleMargins keeps it from leaving a blank header.
     * Anonymous users in limited mode get no rows here at all. Other anonymous users get sign-in,
     * switch account and reset, and signed-in users get profile and update account.
     */
    private fun addAccountSection(context: Context, preferenceScreen: PreferenceScreen) {
        FLPreferenceCategory(context).also { accountCategory ->
            accountCategory.hideEmptyTitleMargins = true
            accountCategory.setIconSpaceReserved(false)
            preferenceScreen.addPreference(accountCategory)

            val currentUser = AppManager.instance.currentUser
            if (currentUser.isAnonymous()) {
                if (!AppManager.instance.isLimitedMode) {
                    Preference(context).also { signInPreference ->
                        signInPreference.setTitle(R.string.settings_sign_in)
                        signInPreference.setSummary(R.string.settings_sign_in_summary)
                        // The sign-in and switch account rows both go through launchAccountLogin
                        // and differ only in switchMode.
                        signInPreference.setOnPreferenceClickListener { onSignInClick(it) }
                        signInPreference.setIconSpaceReserved(false)
                        accountCategory.addPreference(signInPreference)
                    }

                    Preference(context).also { switchPreference ->
                        switchPreference.setTitle(R.string.settings_switch_account)
                        switchPreference.setSummary(R.string.settings_switch_account_summary)
                        switchPreference.setOnPreferenceClickListener { onSwitchAccountClick(it) }
                        switchPreference.setIconSpaceReserved(false)
                        accountCategory.addPreference(switchPreference)
                    }

                    // "Reset" is only available to anonymous users
                    Preference(context).also { resetPreference ->
                        resetPreference.setTitle(R.string.settings_reset)
                        resetPreference.setOnPreferenceClickListener { onResetClick(context, it) }
                        resetPreference.setIconSpaceReserved(false)
                        accountCategory.addPreference(resetPreference)
                    }
                }
            } else { // Signed-in user settings
                Preference(context).also { profilePreference ->
                    profilePreference.setTitle(R.string.settings_profile)
                    // setFragment only records a class name; opening the fragment relies on the
                    // host handling preference fragment navigation.
                    profilePreference.setFragment(MainSettingsFragment::class.java.name)
                    profilePreference.setIconSpaceReserved(false)
                    accountCategory.addPreference(profilePreference)
                }

                Preference(context).also { updatePreference ->
                    updatePreference.setTitle(R.string.settings_update_account)
                    // Starts UpdateAccountActivity directly through the row's intent, so no click
                    // handler is needed.
                    updatePreference.setIntent(Intent(context, UpdateAccountActivity::class.java))
                    updatePreference.setIconSpaceReserved(false)
                    accountCategory.addPreference(updatePreference)
                }
            }
        }
    }

    /**
     * Logs an enter event, then asks for confirmation. However the dialog closes, the dismiss
     * listener logs an exit event whose success field is 1 only if the confirm button was pressed.
     */
    private fun onResetClick(context: Context, preference: Preference): Boolean {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert).also {
            it.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
            it.submit(true)
        }
        // A local var captured by both dialog callbacks. The positive-button handler runs before
        // the dialog dismisses, so the dismiss listener sees the updated value.
        var tappedOkay = false
        AlertDialogBuilder(context).also { alertDialogBuilder ->
            alertDialogBuilder.setTitleFromRes(R.string.settings_reset_dialog_title)
            alertDialogBuilder.setMessage(R.string.settings_reset_dialog_message)
            alertDialogBuilder.setPositiveButton(R.string.settings_reset_dialog_confirm) { dialogInterface: DialogInterface, i: Int ->
                tappedOkay = true
                AppManager.instance.logoutAndRestart(activity)
            }
            // A null listener just closes the dialog, and the dismiss listener then logs success
            // 0.
            alertDialogBuilder.setNegativeButton(R.string.cancel, null)
            alertDialogBuilder.setOnDismissListener {
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).also {
                    it.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                    it.set(UsageEvent.CommonEventData.success, if (tappedOkay) 1 else 0)
                    it.submit(true)
                }
            }
            alertDialogBuilder.show()
        }
        return true
    }

    private fun onSignInClick(preference: Preference): Boolean {
        launchAccountLogin(false)
        return true
    }

    private fun onSwitchAccountClick(preference: Preference): Boolean {
        launchAccountLogin(true)
        return true
    }

    private fun addCacheSection(context: Context, preferenceScreen: PreferenceScreen) {
        PreferenceCategory(context).also { cacheCategory ->
            cacheCategory.setTitle(R.string.settings_data_category)
            cacheCategory.setIconSpaceReserved(false)
            preferenceScreen.addPreference(cacheCategory)

            Preference(context).also { downloadImagesPreference ->
                downloadImagesPreference.setKey("pref_key_reduce_data_usage")
                // Not persistent: the key exists only so onPreferenceChanged can find this row
                // when "mobile_data" changes, and nothing is stored under it.
                downloadImagesPreference.setPersistent(false)
                downloadImagesPreference.setTitle(R.string.settings_reduce_data_usage)
                downloadImagesPreference.setSummary(VideoAutoplayFragment.currentDisplayNameResId)
                downloadImagesPreference.setFragment(VideoAutoplayFragment::class.java.name)
                downloadImagesPreference.setIconSpaceReserved(false)
                cacheCategory.addPreference(downloadImagesPreference)
            }

            FLPreference(context).also { contentPreference ->
                contentPreference.setKey("pref_key_content_cache")
                contentPreference.setPersistent(false)
                contentPreference.setTitle(R.string.settings_content_cache)
                // Initial summary; later changes to "cache_size" or "cache_location" refresh it
                // through onPreferenceChanged.
                contentPreference.setSummary(CacheSettingsFragment.cacheSummary)
                contentPreference.setFragment(CacheSettingsFragment::class.java.name)
                contentPreference.value = "550"
                contentPreference.setIconSpaceReserved(false)
                cacheCategory.addPreference(contentPreference)
            }
        }
    }

    private fun addMutedAuthorsSection(context: Context, preferenceScreen: PreferenceScreen) {
        PreferenceCategory(context).also { mutedAuthorsCategory ->
            mutedAuthorsCategory.setTitle(R.string.settings_content_category)
            mutedAuthorsCategory.setIconSpaceReserved(false)
            preferenceScreen.addPreference(mutedAuthorsCategory)

            Preference(context).also { mutedAuthorsPreference ->
                mutedAuthorsPreference.setTitle(R.string.settings_muted_authors)
                // Computed from the mute count at build time, then refreshed each time
                // MuteActivity returns.
                mutedAuthorsPreference.setSummary(getMutedAuthorsSummary())
                // Passes the row itself in, so the activity result callback can update that row's
                // summary.
                mutedAuthorsPreference.setOnPreferenceClickListener { onMutedAuthorsClick(context, mutedAuthorsPreference, it) }
                mutedAuthorsPreference.setIconSpaceReserved(false)
                mutedAuthorsCategory.addPreference(mutedAuthorsPreference)
            }

            Preference(context).also { blockedUsersPreference ->
                blockedUsersPreference.setTitle(R.string.settings_blocked_users)
                blockedUsersPreference.setIntent(Intent(context, ManageBlockedUsersActivity::class.java))
                blockedUsersPreference.setIconSpaceReserved(false)
                mutedAuthorsCategory.addPreference(blockedUsersPreference)
            }

            val activity = activity
            // The location row is added only when the host is a BaseActivity and location is
            // supported here; onEditionClick relies on the first condition.
            if (activity is BaseActivity && LocationPrompter.isLocationSupportedHere()) {
                Preference(context).also { editionPreference ->
                    editionPreference.setTitle(R.string.settings_location)
                    editionPreference.setOnPreferenceClickListener { onEditionClick(it) }
                    editionPreference.setIconSpaceReserved(false)
                    mutedAuthorsCategory.addPreference(editionPreference)
                }
            }

            FLPreference(context).also { contentGuidePreference ->
                contentGuidePreference.setTitle(R.string.settings_content_guide)
                contentGuidePreference.value = "394"
                contentGuidePreference.setFragment(EditionPickerFragment::class.java.name)
                // The summary stays unset until the content guide fetch emits on the main thread.
                // isAdded guards getString, which throws once the fragment is detached from its
                // activity.
                ContentGuideManager.fetchContentGuide().observeOnMainThread()
                        .doOnNext { result ->
                            if (isAdded) {
                                contentGuidePreference.setSummary(getContentGuideSummary())
                            }
                        }
                        .subscribe(EditionChangedEvent())
                contentGuidePreference.setIconSpaceReserved(false)
                mutedAuthorsCategory.addPreference(contentGuidePreference)
            }
        }
    }

    /**
     * Picks the string by count: 0 gives the "none" text, 1 gives the singular format, and any
     * other value gives the plural format. For example, 5 muted authors yields the plural text
     * filled with 5, and a negative count would also land in the plural branch.
     */
    private fun getMutedAuthorsSummary(): String {
        val mutedAuthorCount = AppManager.instance.currentUser.getUserSection().state.muteCount
        val content: String
        when (mutedAuthorCount) {
            0 -> content = getString(R.string.settings_muted_authors_none)
            1 -> content = getString(R.string.settings_muted_authors_singular_format, 1)
            else -> {
                content = getString(R.string.settings_muted_authors_plural_format, mutedAuthorCount)
            }
        }
        return content
    }

    private fun onMutedAuthorsClick(context: Context, thisApply: Preference, preference: Preference): Boolean {
        (activity as? BaseActivity)?.let {
            // The callback runs on every return from MuteActivity, whatever the result code, and
            // just re-reads the mute count; requestCode, resultCode and data are ignored.
            it.startActivityForResultWithCallback(
                    Intent(context, MuteActivity::class.java),
                    1338) { requestCode, resultCode, data ->
                thisApply.setSummary(getMutedAuthorsSummary())
            }
        }
        return true
    }

    /**
     * Returns false, so the click is not treated as consumed and the preference falls back to its
     * default handling. This row has no fragment or intent set, so that adds nothing further.
     */
    private fun onEditionClick(preference: Preference): Boolean {
        LocationPrompter.promptForLocation(activity as BaseActivity, "settings")
        return false
    }

    /**
     * Uses the current edition's displayName, or the "none" string when no edition is set.
     */
    private fun getContentGuideSummary(): String {
        return ContentGuideManager.currentEdition?.run { displayName }
                ?: getString(R.string.settings_content_guide_none)
    }

    private fun addDisplaySection(context: Context, preferenceScreen: PreferenceScreen) {
        PreferenceCategory(context).also { displayCategory ->
            displayCategory.setTitle(R.string.settings_display_category)
            displayCategory.setIconSpaceReserved(false)
            preferenceScreen.addPreference(displayCategory)

            // reading mode section
            if (!AppManager.instance.isLimitedMode
                    && !AppManager.instance.isTabletDevice) {
                // Skipped in limited mode and on tablets; onPreferenceChanged then finds no row
                // for "pref_key_ngl_toggle" and does nothing.
                Preference(context).also { displayModePreference ->
                    displayModePreference.setKey("pref_key_display_mode")
                    displayModePreference.setPersistent(false)
                    displayModePreference.setTitle(R.string.settings_display_mode)
                    displayModePreference.setSummary(ReadingModeSettingsFragment.currentDisplayNameResId())
                    displayModePreference.setFragment(ReadingModeSettingsFragment::class.java.name)
                    displayModePreference.setIconSpaceReserved(false)
                    displayCategory.addPreference(displayModePreference)
                }
            }

            Preference(context).also { displayThemePreference ->
                // dark/normal mode
                displayThemePreference.setKey("pref_key_display_theme")
                // Not persistent; the key only lets onPreferenceChanged refresh the theme name
                // when "pref_key_day_night_mode" changes.
                displayThemePreference.setPersistent(false)
                displayThemePreference.setTitle(R.string.settings_display_theme)
                displayThemePreference.setSummary(ActionDialog.currentTheme().displayName)
                displayThemePreference.setFragment(DarkModeSettingsFragment::class.java.name)
                displayThemePreference.setIconSpaceReserved(false)
                displayCategory.addPreference(displayThemePreference)
            }

            // full screen mode setting
            FLCheckBoxPreference(context).also { fullscreenModePreference ->
                fullscreenModePreference.setKey("fullscreen")
                fullscreenModePreference.setTitle(R.string.settings_fullscreen)
                // Stored under "fullscreen" in the fragment's named preference file, and unchecked
                // until first toggled.
                fullscreenModePreference.setDefaultValue(false)
                fullscreenModePreference.value = "549"
                // The checkbox has already toggled and saved its state when this listener runs;
                // returning true stops any further click handling.
                fullscreenModePreference.setOnPreferenceClickListener { onFullscreenClick(it) }
                fullscreenModePreference.setIconSpaceReserved(false)
                displayCategory.addPreference(fullscreenModePreference)
            }
        }
    }

    private fun onFullscreenClick(preference: Preference): Boolean {
        (activity as? BaseActivity)?.applyFullscreen()
        return true
    }

    private fun addDebugSection(context: Context, preferenceScreen: PreferenceScreen) {
        // Non-internal builds return before any category is created, so no empty debug header
        // appears.
        if (!AppManager.instance.isInternalBuild) return

        PreferenceCategory(context).also { debugCategory ->
            debugCategory.setTitle(R.string.settings_debug_category)
            debugCategory.setIconSpaceReserved(false)
            preferenceScreen.addPreference(debugCategory)

            Preference(context).also { toolsPreference ->
                toolsPreference.setTitle("Tools")
                toolsPreference.setFragment(InternalToolsFragment::class.java.name)
                toolsPreference.setIconSpaceReserved(false)
                debugCategory.addPreference(toolsPreference)
            }

            Preference(context).also { edu ->
                edu.setTitle("Edu & Hints")
                edu.setFragment(ResetEduFragment::class.java.name)
                edu.setIconSpaceReserved(false)
                debugCategory.addPreference(edu)
            }

            Preference(context).also { adsPreference ->
                adsPreference.setTitle("Ads")
                adsPreference.setFragment(DebugSettingsFragment::class.java.name)
                adsPreference.setIconSpaceReserved(false)
                debugCategory.addPreference(adsPreference)
            }

            Preference(context).also { labs ->
                labs.setTitle("Labs")
                // Opens the same FeatureFlagsFragment as the Labs row in the features section.
                labs.setFragment(FeatureFlagsFragment::class.java.name)
                labs.setIconSpaceReserved(false)
                debugCategory.addPreference(labs)
            }
            Preference(context).also { experiments ->
                experiments.setTitle("Experiments")
                experiments.setFragment(NglOverrideFragment::class.java.name)
                experiments.setIconSpaceReserved(false)
                debugCategory.addPreference(experiments)
            }

            Preference(context).also { shareCommentItem ->
                shareCommentItem.setTitle("Debug Logs")
                shareCommentItem.setFragment(DebugLogsFragment::class.java.name)
                shareCommentItem.setIconSpaceReserved(false)
                debugCategory.addPreference(shareCommentItem)
            }
        }
    }

    private fun addFeaturesSection(context: Context, preferenceScreen: PreferenceScreen) {
        FLPreferenceCategory(context).also { featuresCategory ->
            featuresCategory.hideEmptyTitleMargins = true
            featuresCategory.setIconSpaceReserved(false)
            preferenceScreen.addPreference(featuresCategory)

            val settings = AppSettings.current()

            // add push notification settings only when the grouped push settings and the user's settings both exist
            if (settings.pushNotificationSettingsGrouped != null && AppManager.instance.currentUser.getNotificationSettings() != null) {
                FLPreference(context).also { pushNotificationSettings ->
                    pushNotificationSettings.setTitle(R.string.settings_notifications)
                    pushNotificationSettings.setFragment(PushNotificationSettingsFragment::class.java.name)
                    pushNotificationSettings.value = "537"
                    pushNotificationSettings.setIconSpaceReserved(false)
                    featuresCategory.addPreference(pushNotificationSettings)
                }
            }

            Preference(context).also { labsPreference ->
                labsPreference.setTitle(R.string.settings_labs)
                labsPreference.setFragment(FeatureFlagsFragment::class.java.name)
                labsPreference.setIconSpaceReserved(false)
                featuresCategory.addPreference(labsPreference)
            }

            // Optionally display Privacy Manager or places to reset Ad ID
            if (ConsentManager.getCcpaApplies()) {
                Preference(context).also { socialPreference ->
                    socialPreference.setTitle(R.string.settings_privacy_manager)
                    socialPreference.setOnPreferenceClickListener { onSocialClick(it) }
                    socialPreference.setIconSpaceReserved(false)
                    featuresCategory.addPreference(socialPreference)
                }
            } else if (AdIdProvider.isPromptNeeded()) {
                Preference(context).also { adIdPreference ->
                    adIdPreference.setTitle(R.string.settings_ad_id)
                    adIdPreference.setOnPreferenceClickListener { onDebugClick(it) }
                    adIdPreference.setIconSpaceReserved(false)
                    featuresCategory.addPreference(adIdPreference)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered after super.onCreate, which is where the library calls onCreatePreferences,
        // so the rows already exist when a change arrives. Because the listener is registered on
        // both stores, a key changed in either one reaches onPreferenceChanged.
        GlobalPrefs.getGlobalSharedPrefs().registerOnSharedPreferenceChangeListener(prefChangeListener)
        GlobalPrefs.getGlobalUserSharedPrefs().registerOnSharedPreferenceChangeListener(prefChangeListener)
    }

    override fun onDestroy() {
        // Unregisters the same field instance from both stores, so no callbacks reach this
        // fragment after it is destroyed.
        GlobalPrefs.getGlobalSharedPrefs().unregisterOnSharedPreferenceChangeListener(prefChangeListener)
        GlobalPrefs.getGlobalUserSharedPrefs().unregisterOnSharedPreferenceChangeListener(prefChangeListener)
        super.onDestroy()
    }

    companion object {
    }
}
