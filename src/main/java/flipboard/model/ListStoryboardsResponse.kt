package flipboard.model

import sj.BaseFavorites

class ListStoryboardsResponse(
        val packages: List<StoryboardMeta>?
): BaseFavorites()
