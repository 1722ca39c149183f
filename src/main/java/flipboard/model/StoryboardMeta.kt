/*
 * Carries storyboard metadata and converts it into a bundle-typed TocSection when a remote id is
 * present.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class StoryboardMeta(
        val remoteid: String?,
        val details: Details?,
        val description: String?
) : BaseFavorites() {
    fun toTocSection(): TocSection? {
        // A null remote id gives null. Missing details leave the title and image null.
        return remoteid?.let { _remoteid ->
            TocSection(_remoteid, TocSection.TYPE_BUNDLE).apply {
                title = details?.customizations?.title
                description = this@StoryboardMeta.description
                image = details?.customizations?.image?.let { image -> Image(mediumURL = image) }
            }
        }
    }
}
