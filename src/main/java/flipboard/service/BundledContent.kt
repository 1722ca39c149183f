/*
 * Describes bundled content by file name, optional asset path and extra parameters; one entry is
 * defined.
 */
package flipboard.service

enum class BundledContent(val filename: String, val bundledAssetPath: String?, val extraParams: Map<String, Any>) {
    CONTENT_GUIDE("contentGuide.json", null, mapOf("tv" to 1)),
}
