package experiments

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.service.FlipboardManager

/** The "Personalize for you 1.1" test (which tab the For You customizer opens on); the debug override in settings wins over the remote config group. */
object ForYouExperiment {
    private const val OVERRIDE_KEY = "pref_key_prompt_personalize_for_you_1_1"
    private const val REMOTE_CONFIG_KEY = "personalize_for_you_1_1_group"
    private const val FOLLOWING_FIRST = "3"
    private const val MORE_TO_FOLLOW_FIRST = "4"

    private fun group(): String {
        val override = FlipboardManager.instance.appContext
            .getSharedPreferences("flipboard_settings", 0)
            .getString(OVERRIDE_KEY, "0")
        return if (override != null && override != "0") override else FirebaseRemoteConfig.getInstance().getString(REMOTE_CONFIG_KEY)
    }

    fun isEnabled() = isFollowingTabFirst() || isMoreToFollowTabFirst()

    fun isFollowingTabFirst() = group() == FOLLOWING_FIRST

    fun isMoreToFollowTabFirst() = group() == MORE_TO_FOLLOW_FIRST
}
