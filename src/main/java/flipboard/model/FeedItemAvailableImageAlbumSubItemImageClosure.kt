/*
 * A stateless function object that maps a FeedItem to its availableImage, which may be null.
 */
package flipboard.model

internal object FeedItemAvailableImageAlbumSubItemImageClosure : (FeedItem) -> Image? {
    override fun invoke(it: FeedItem): Image? {
        val availableImage = it.availableImage
        return availableImage
    }
}
