/*
 * Shows the video autoplay modes as a single-choice list of radio rows built in code. The current
 * mode is the string key held in syncManager.videoAutoplay. Both the companion property and
 * onCreatePreferences map that key to an enum constant, falling back to Enabled for a missing or
 * unknown key. Clicking a row unchecks the previously selected row, records the clicked one and
 * writes its key back to syncManager.
 */
package settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager
import app.res3.StringRes

class VideoAutoplayFragment : PreferenceFragmentCompat() {

    /**
     * Declaration order is the order of the rows on screen; key is the stored value and
     * displayNameResId the row title.
     */
    private enum class VideoAutoplayOption(val key: String, val displayNameResId: Int) {
        Enabled("enabled", StringRes.video_autoplay_enabled),
        OnDemandVideoOnly("ondemand_video_only", StringRes.video_autoplay_ondemand_video_only),
        OnDemand("ondemand", StringRes.video_autoplay_ondemand),
        Disabled("disabled", StringRes.video_autoplay_disabled)
    }

    companion object {
        /**
         * Label for the current mode, e.g. a stored "ondemand" gives video_autoplay_ondemand, and
         * an unrecognised value gives the Enabled label.
         */
        val currentDisplayNameResId: Int
            get() = (VideoAutoplayOption
                .values()
                .find {
                    it.key == FlipboardManager.instance.syncManager.videoAutoplay
                }
                ?: VideoAutoplayOption.Enabled)
                .displayNameResId
    }

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        val ctx: Context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)
        val checked = VideoAutoplayOption
                .values()
                .find {
                    it.key == FlipboardManager.instance.syncManager.videoAutoplay
                }
                ?: VideoAutoplayOption.Enabled

        // Shared by every row's click listener, so it tracks which row is currently treated as
        // selected.
        var currentChecked: CheckBoxPreference? = null
        VideoAutoplayOption.values().forEach { videoAutoplayOption ->
            val itemPreference = RadioButtonPreference(ctx)
            itemPreference.setTitle(videoAutoplayOption.displayNameResId)
            itemPreference.setChecked(videoAutoplayOption == checked)
            if (itemPreference.isChecked()) {
                currentChecked = itemPreference
            }
            itemPreference.setOnPreferenceClickListener {
                // Only one option stays checked: uncheck the previous one
                if (currentChecked != itemPreference) {
                    currentChecked?.setChecked(false)
                    currentChecked = itemPreference
                }
                // Written on every click, even when the row was already selected.
                FlipboardManager.instance.syncManager.videoAutoplay = videoAutoplayOption.key
                true
            }
            itemPreference.setIconSpaceReserved(false)
            screen.addPreference(itemPreference)
        }

        setPreferenceScreen(screen)
    }
}
