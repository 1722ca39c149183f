/*
 * A video item that adds a required video URL and an optional MIME type to the shared video
 * fields.
 */
package flipboard.model

class VideoUrlItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    title: String,
    description: String?,
    image: ValidImage?,
    author: AuthorCore,
    duration: Long?,
    val mimeType: String?,
    val videoUrl: String
) : VideoItem<T>(core, sourceUrl, title, description, image, author, duration)
