package flipboard.model

import sj.BaseFavorites

class Note : BaseFavorites() {
    var sectionLinks: List<FeedSectionLink>? = null
    var text: String? = null
}
