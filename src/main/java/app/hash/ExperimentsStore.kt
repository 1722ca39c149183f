package app.hash

import flipboard.service.GlobalPrefs

/** Keeps the experiment groups the server assigned to the user, persisted in the global preferences. */
object ExperimentsStore {
    private const val PREF_KEY = "user_experiments"

    @JvmStatic
    fun setExperiments(experiments: Map<String, Any?>?) {
        val value = experiments
            ?.filterValues { it != null }
            ?.entries
            ?.sortedBy { it.key }
            ?.joinToString(",") { "${it.key}:${groupOf(it.value)}" }
        GlobalPrefs.getGlobalSharedPrefs().edit().putString(PREF_KEY, value).apply()
    }

    @JvmStatic
    fun getExperiments(): Map<String, String> {
        val stored = GlobalPrefs.getGlobalSharedPrefs().getString(PREF_KEY, null)
        if (stored.isNullOrEmpty()) {
            return emptyMap()
        }
        return stored.split(',')
            .mapNotNull { entry -> entry.split(':').takeIf { it.size == 2 }?.let { it[0] to it[1] } }
            .toMap()
    }

    /** The stored groups as "experiment:group" entries separated by commas, or `null` when there are none. */
    @JvmStatic
    fun getAbTests(): String? = GlobalPrefs.getGlobalSharedPrefs().getString(PREF_KEY, null)?.takeIf { it.isNotEmpty() }

    @JvmStatic
    fun getRunningExperimentsList(): String? = getAbTests()

    /** The stored groups as "experiment:group" entries separated by commas; empty when there are none. */
    @JvmStatic
    fun activeExperiments(): String = getAbTests().orEmpty()

    @JvmStatic
    fun getHash(): String = getExperiments().entries.joinToString(",") { "${it.key}_${it.value}" }

    private fun groupOf(value: Any?): String = when (value) {
        is Number -> value.toInt().toString()
        else -> value.toString()
    }
}
