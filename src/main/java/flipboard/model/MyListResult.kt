package flipboard.model

import sj.BaseFavorites

class MyListResult : BaseFavorites() {
    var items: List<FeedSection> = emptyList()
}
