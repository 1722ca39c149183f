/*
 * Applies only to the briefing build (isBoxer) when the user wants the icon. After first launch,
 * it broadcasts a launcher shortcut install once. It also sets the LaunchActivityAliasForBriefing
 * component so that a drawer icon shows only when the flipboard.app package is absent and config
 * allows it. Both steps rely on flipboardAppIsInstalled, which counts a failed lookup as
 * installed, so a lookup error means no shortcut and no icon. Any exception in
 * updateIconVisibility is reported and not rethrown.
 */
package app.ads2

import app.ads2.CrashReporter as ErrorReporter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.android.util.PreferenceProperty as AppStatePref
import app.android.util.booleanPreference
import app.res3.StringRes
import app.res3.XmlIds
import flipboard.activities.LaunchActivity
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs.getGlobalSharedPrefs

/**
 * Installs the launcher shortcut and toggles the briefing launcher alias.
 */
object LauncherIconManager {

    private val hasInstalledShortcutPref: AppStatePref<Boolean> =
        getGlobalSharedPrefs().booleanPreference()

    /**
     * Defaults to true, so the icon logic runs until this preference is set to false.
     */
    private val userWantsIconPref: AppStatePref<Boolean> =
        getGlobalSharedPrefs().booleanPreference(defaultValue = true)

    private var hasInstalledShortcut: Boolean by hasInstalledShortcutPref

    private var userWantsFlipboardIcon: Boolean by userWantsIconPref

    private fun installShortcut(context: Context) {
        // The shortcut requires three things: no installed flipboard.app, no earlier install by
        // this code, and config permission. After the first broadcast, hasInstalledShortcut keeps
        // it from repeating.
        if (!flipboardAppIsInstalled(context) && !hasInstalledShortcut && AppSettings.getConfigSetting().InstallFlipboardShortcutFromBriefing) {
            val shortcutIntent = Intent(context, LaunchActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("from_custom_shortcut", true)
            }
            // The broadcast uses the launcher install-shortcut action. The shortcut opens
            // LaunchActivity with from_custom_shortcut set, in a new or reset task.
            val addIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.resources.getString(StringRes.shortcut_name))
            addIntent.putExtra(
                Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, XmlIds.shortcut_icon)
            )
            context.sendBroadcast(addIntent)
            // The flag is set right after sending, with no confirmation that the launcher accepted
            // the shortcut.
            hasInstalledShortcut = true
        }
    }

    @JvmStatic
    fun updateIconVisibility() {
        try {
            if (FlipboardManager.instance.isBoxer && userWantsFlipboardIcon) {
                val context: Context = FlipboardManager.instance.context

                if (!FlipboardManager.instance.isFirstLaunch()) {
                    installShortcut(context)
                }

                // Launcher alias used for the briefing build
                val activityName = ComponentName(
                    context.packageName,
                    "flipboard.activities.LaunchActivityAliasForBriefing"
                )

                // Determine whether the icon should be shown
                val show = !flipboardAppIsInstalled(context)
                        && !FlipboardManager.instance.isFirstLaunch()
                        && AppSettings.getConfigSetting().EnableFlipboardIconInAppDrawerFromBriefing
                // When hidden, the state is DEFAULT, not DISABLED, which returns the alias to its
                // manifest-declared state.
                val disableState =
                    if (show) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                // DONT_KILL_APP keeps the process running while the component state changes.
                context.packageManager.setComponentEnabledSetting(
                    activityName,
                    disableState,
                    PackageManager.DONT_KILL_APP
                )
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    fun flipboardAppIsInstalled(context: Context): Boolean {
        return try {
            val apps = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            for (info in apps) {
                // Only an enabled application whose package name is exactly flipboard.app counts.
                if (info.enabled && info.packageName == "flipboard.app") {
                    return true
                }
            }
            false
        } catch (e: Exception) {
            val log = DebugLogger.internal
            if (log.isEnabled) {
                log.d("Could not check flipboardAppIsInstalled()", e)
            }
            // If the lookup throws, this returns true, which suppresses both the shortcut and the
            // drawer icon.
            true
        }
    }
}
