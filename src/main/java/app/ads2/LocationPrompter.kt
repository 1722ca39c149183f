/*
 * Shows a one-time coarse location permission prompt, then tries to read a last known fix, falling
 * back to the system location settings when none is found. maybeShowLocationPrompt decides whether
 * to prompt, and promptForLocation asks for the permission. The result of the settings screen must
 * be passed to handleActivityResult to log the outcome. Each attempt records a usage event, and
 * any fix found is kept in lastLocation.
 */
package app.ads2

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.UsageEvent

/** Asks the user for the coarse device location used for local content and ad targeting, and keeps the last known fix. */
object LocationPrompter {
    /**
     * Marks the settings screen's result, so handleActivityResult can ignore other requests.
     */
    private const val REQUEST_LOCATION_SETTINGS = 7412
    /**
     * Global preference key set the first time the prompt is shown.
     */
    private const val PREF_LOCATION_PROMPTED = "location_prompt_shown"

    var lastLocation: Location? = null
        private set

    /** Tells the user which of the picked topics were added (or could not be). */
    fun showAddResultDialog(activity: FlipboardActivity, topics: Set<TopicInfo>, added: Boolean) {
        // The title appears only when the topics were added; the message lists one title per line,
        // with a missing title as an empty line.
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(if (added) activity.getString(flipboard.app.R.string.section_added) else null)
            .setMessage(topics.joinToString("\n") { it.title.orEmpty() })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun isLocationSupportedHere(): Boolean =
        FlipboardManager.instance.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    fun maybeShowLocationPrompt(activity: FlipboardActivity, navFrom: String): Boolean {
        val prefs = GlobalPrefs.getGlobalSharedPrefs()
        // Skips devices without location, users who already granted it, and anyone prompted
        // before.
        if (!isLocationSupportedHere() || hasPermission(activity) || prefs.getBoolean(PREF_LOCATION_PROMPTED, false)) {
            return false
        }
        // Recorded before asking, so a denied or dismissed prompt is not shown again.
        prefs.edit().putBoolean(PREF_LOCATION_PROMPTED, true).apply()
        promptForLocation(activity, navFrom)
        return true
    }

    fun promptForLocation(activity: FlipboardActivity, navFrom: String) {
        activity.requestPermissionAsync(Manifest.permission.ACCESS_COARSE_LOCATION)
            .subscribe { granted ->
                logPromptResult(navFrom, granted)
                // Permission alone is not enough: with no fix from any enabled provider, the user
                // is sent to turn on a location source.
                if (granted && !refreshLocation(activity)) {
                    activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS)
                }
            }
    }

    fun handleActivityResult(activity: FlipboardActivity, requestCode: Int, resultCode: Int, navFrom: String) {
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            // Counts as success if a fix can now be read or the settings screen returned
            // RESULT_OK.
            logPromptResult(navFrom, refreshLocation(activity) || resultCode == Activity.RESULT_OK)
        }
    }

    fun onLocationSettingsResult(activity: FlipboardActivity, requestCode: Int, resultCode: Int, navFrom: String) =
        handleActivityResult(activity, requestCode, resultCode, navFrom)

    private fun hasPermission(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    private fun refreshLocation(context: Context): Boolean {
        if (!hasPermission(context)) return false
        val locationManager = ContextCompat.getSystemService(context, LocationManager::class.java) ?: return false
        // Takes the newest fix by time among enabled providers; when none has one, lastLocation
        // keeps its earlier value.
        val location = locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
        if (location != null) {
            lastLocation = location
        }
        return location != null
    }

    private fun logPromptResult(navFrom: String, success: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_soft)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            .submit()
    }
}
