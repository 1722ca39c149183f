/*
 * A video item whose YouTube URL also serves as its source URL, with duration left null.
 */
package flipboard.model

class VideoYoutubeItem<T>(
    core: ItemCore<T>,
    title: String,
    description: String?,
    image: ValidImage?,
    author: AuthorCore,
    youtubeUrl: String
) : VideoItem<T>(core, youtubeUrl, title, description, image, author)
