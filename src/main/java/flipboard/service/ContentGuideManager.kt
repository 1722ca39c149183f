/*
 * Loads the bundled content guide through the static file cache and parses it from JSON. Only a
 * guide with non-empty sections and editions is kept. For such a guide it stores the editions,
 * picks the edition flagged as current, and publishes the guide on guideSubject. Parse errors are
 * logged and still reach subscribers. Language and locale settings are kept in the global shared
 * prefs, and setting "use_system_default" clears them so the getters fall back to system values.
 */
package flipboard.service

import app.util.Optional as FranchiseMeta
import flipboard.service.StaticFileCache as StaticFileFetcher
import events.Page
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import json.JsonUtil
import app.di.LocaleOverride
import io.reactivex.rxjava3.core.Observable
import java.util.Locale
import flipboard.service.GlobalPrefs.globalSharedPrefs

object ContentGuideManager {

    /** Publishes the loaded guide with its full collection of sections and editions */
    @JvmStatic
    val guideSubject: Page<ConfigContentGuideHolder> = Page<ConfigContentGuideHolder>()

    /** Editions of the most recently loaded guide */
    var editions: List<ConfigEdition> = emptyList()

    /**
     * Null when no edition in the last valid guide has currentEdition set.
     */
    @JvmStatic
    var currentEdition: ConfigEdition? = null

    /** Loads and parses ConfigContentGuide, keeping it only when it has sections and editions */
    @JvmStatic
    fun fetchContentGuide(): Observable<FranchiseMeta<ConfigContentGuide>> {
        // A response that is not a CachedFileTask, or has no bytes, gives an empty value rather
        // than an error.
        return StaticFileFetcher.getOrCreate(BundledContent.CONTENT_GUIDE)
                .load()
                .map { response ->
                    val guide = (response as? CachedFileTask)
                            ?.bytes
                            ?.let { JsonUtil.fromJson<ConfigContentGuide>(it) }
                            ?.takeIf { !it.sections.isNullOrEmpty() && !it.editions.isNullOrEmpty() }
                    // Always emits a wrapper, so a missing or rejected guide still reaches
                    // subscribers as an empty value.
                    FranchiseMeta(guide)
                }
                .doOnNext { meta ->
                    val configContentGuide = meta.value ?: return@doOnNext
                    editions = configContentGuide.editions
                    currentEdition = configContentGuide.editions.firstOrNull { it.currentEdition }
                    // Published after editions and currentEdition are set, so subscribers reading
                    // them see the new guide.
                    guideSubject.set(ConfigContentGuideHolder(configContentGuide))
                }
                .doOnError { e ->
                    StaticFileFetcher.log.d("[${BundledContent.CONTENT_GUIDE.filename}] Error parsing file: %s", e)
                }
    }

    // <editor-fold desc="Language + Locale Preference -----------------------------------------">

    @JvmStatic
    var contentGuideLanguage: String
        get() = globalSharedPrefs.getString("content_guide_language", null) ?: Locale.getDefault().language
        set(value) {
            val editor = globalSharedPrefs.edit()
            // Removing the key makes the getter return Locale.getDefault().language again; any
            // other value, e.g. "fr", is stored and returned as is.
            if (value == "use_system_default") {
                editor.remove("content_guide_language")
            } else {
                editor.putString("content_guide_language", value)
            }
            // apply() updates the in-memory prefs at once and writes to disk in the background.
            editor.apply()
        }

    @JvmStatic
    var contentGuideLocale: String
        get() = globalSharedPrefs.getString("content_guide_locale", null)
                ?: LocaleOverride.getCurrentLocale()
        set(value) {
            val editor = globalSharedPrefs.edit()
            // Removing the key makes the getter fall back to LocaleOverride.getCurrentLocale().
            if (value == "use_system_default") {
                editor.remove("content_guide_locale")
            } else {
                editor.putString("content_guide_locale", value)
            }
            editor.apply()
        }

    // </editor-fold>
}
