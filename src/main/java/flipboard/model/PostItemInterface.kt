package flipboard.model

/** The content of a post item: its title, excerpt, AMP url and the images and videos shown with it. */
interface PostItemInterface<T> {
    val title: String
    val excerpt: String?
    val ampUrl: String?
    val images: List<ValidImage>?
    val videos: List<VideoItem<T>>?
}
