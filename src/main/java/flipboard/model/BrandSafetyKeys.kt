/*
 * Holds brand-safety domains and per-language keyword sets, and compiles each language's keywords
 * into one regex. The regex is cached per language code, so later calls reuse it, and access is
 * synchronized.
 */
package flipboard.model

import androidx.collection.ArrayMap
import java.util.regex.Pattern
import flipboard.model.BaseFavorites

class BrandSafetyKeys(
    val domains: Set<String> = emptySet(),
    // map of lang-code to set of keywords
    private val keywords: Map<String, Set<String>> = emptyMap()
) : BaseFavorites() {
    @Transient private val regexMap = ArrayMap<String, Pattern>()

    // case-insensitive alternation of the keywords, each matched as a whole word
    private fun Collection<String>.asRegexPattern(): Pattern {
        // For keywords war and gun this builds (?i)\b\Qwar\E\b|\b\Qgun\E\b; quoting makes regex
        // characters in a keyword match literally.
        return joinToString(separator = "|", prefix = "(?i)") { "\\b${Pattern.quote(it)}\\b" }
            .let(Pattern::compile)
    }

    @Synchronized
    fun getRegexForLanguage(languageCode: String): Pattern {
        val keywordsForLanguage = keywords[languageCode] ?: setOf<String>()
        var pattern = regexMap[languageCode]
        if (pattern == null) {
            pattern = keywordsForLanguage.asRegexPattern()
            regexMap[languageCode] = pattern
        }
        return pattern
    }
}
