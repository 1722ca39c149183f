/*
 * Reads developer switches from the global shared preferences on every access, so a changed
 * preference takes effect without a restart; nothing here writes them.
 */
package app.hash

import flipboard.service.GlobalPrefs

/** Tunable switches for developer and experimental behaviour, read from the global preferences. */
object MemoryCache {
    private const val KEY_ENABLED = "pref_developer_options_enabled"
    private const val KEY_IN_APP_BROWSER = "pref_use_in_app_browser"
    private const val KEY_SIMILAR_ARTICLE_DELAY = "pref_similar_article_delay_seconds"

    @JvmStatic
    fun isEnabled(): Boolean = GlobalPrefs.globalSharedPrefs.getBoolean(KEY_ENABLED, false)

    @JvmStatic
    fun useInAppBrowser(): Boolean = GlobalPrefs.globalSharedPrefs.getBoolean(KEY_IN_APP_BROWSER, true)

    /**
     * Defaults to 10 seconds when the preference has never been set.
     */
    val similarArticleDelaySeconds: Long
        get() = GlobalPrefs.globalSharedPrefs.getLong(KEY_SIMILAR_ARTICLE_DELAY, 10L)
}
