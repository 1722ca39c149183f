/*
 * Holds an optional list of FeedItem as a BaseFavorites subclass.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class FeedItemStream(val stream: List<FeedItem>?) : BaseFavorites()
