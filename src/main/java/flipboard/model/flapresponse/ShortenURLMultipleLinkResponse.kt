package flipboard.model.flapresponse

/** The two short links made for one article: the direct link to the article and the link to its Flipboard preview. */
class ShortenURLMultipleLinkResponse(
    val articleDirectLink: String?,
    val articlePreviewLink: String?
)
