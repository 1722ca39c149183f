package flipboard.gui.board

/**
 * Contextual targeting keys for brand safety.
 */
data class BrandSafetyTargetingKeys(
    val tags: Set<String>,
    val keywords: Set<String>,
    val adjacentTopics: Set<String>,
    val contentUrls: Set<String>,
    val firstContentUrl: String?,
    val isFirstUrlClean: Boolean?,
) {
    companion object {
        /**
         * Both patterns are compiled once and shared across all instances.
         */
        val whitespaceRegex = "\\s+".toRegex()

        /** Matches leading or trailing punctuation and "'s". */
        val trailingPunctuationRegex = "^[^\\w]+|[^\\w]+$|['’]+s$".toRegex()
    }
}
