package features

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.service.FlipboardManager

/** Test 739 (search more topics hint, board creation title change); the debug override in settings wins over the remote config group. */
object HashFeature {
    private const val OVERRIDE_KEY = "pref_key_search_more_topics_override"
    private const val REMOTE_CONFIG_KEY = "search_more_topics_group"
    private val hintGroups = setOf("3", "5")
    private val titleGroups = setOf("4", "5")

    private fun group(): String {
        val override = FlipboardManager.instance.appContext
            .getSharedPreferences("flipboard_settings", 0)
            .getString(OVERRIDE_KEY, "0")
        return if (override != null && override != "0") override else FirebaseRemoteConfig.getInstance().getString(REMOTE_CONFIG_KEY)
    }

    val isEnabled: Boolean
        get() = group() in hintGroups

    fun useVariantTitle(): Boolean = group() in titleGroups
}
