package flipboard.model

import base.BaseFavorites

class FeedItemStream(val stream: List<FeedItem>?) : BaseFavorites()
