/*
 * Response holder carrying a nullable list of StoryboardMeta entries named packages.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class ListStoryboardsResponse(
        val packages: List<StoryboardMeta>?
): BaseFavorites()
