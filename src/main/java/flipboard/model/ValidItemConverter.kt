/*
 * Turns raw FeedItem records into typed ValidItem models, and returns null whenever a field that a
 * model needs is missing. toValidItem is the entry point. It passes the item to
 * toValidItemIgnoringAds, which chooses a branch by the type string, then wraps a clickable result
 * that carries a flintAd in a NativeAdItem. Nearly every branch first builds the shared ItemCore
 * through getValidCore and then fills in its own fields, with getAuthor and getPostItemCore as
 * helpers. Group, activity and post conversions call back into toValidItem for nested items, so a
 * bad child is dropped unless the parent requires it.
 */
package flipboard.model

import app.android.util.nullIfBlank
import app.android.util.nullIfEmpty
import flipboard.service.FlipboardManager
import app.ads2.CrashReporter

/**
 * Stored as ItemCore.contentQuality whenever the item carries no contentQuality of its own.
 */
const val CONTENT_QUALITY_DEFAULT = "default"

/**
 * Never returns null. The section link and the image each go through their own converter, so when
 * one of them fails only that field becomes null and the rest of the author is kept.
 */
fun FeedItem.getAuthor(): AuthorCore {
    return AuthorCore(
        authorDisplayName,
        authorSectionLink?.toValidSectionLink(),
        authorImage?.toValidImage(),
        authorUsername
    )
}

// Size taken from the item's render hints, if any.
val FeedItem.displaySize: CustomizationsRenderHints.Size?
    get() = customizer?.customizations?.itemRenderHints?.size

/**
 * A null or blank title gives null, and the post and roundup branches then reject the whole item.
 * Images list the item's own inlineImage first, then the images of inline items flagged isImage,
 * and any image that fails toValidImage is dropped. For example, an inlineImage plus two inline
 * images, one of them invalid, gives two images. Videos stay null when inlineItems is null.
 */
fun FeedItem.getPostItemCore(): PostItemCore<FeedItem>? {
    val inlineImages = inlineItems
        ?.filter { it.isImage }
        ?.mapNotNull { it.image }
        ?: emptyList()
    val displayImages = listOfNotNull(inlineImage) + inlineImages

    val displayTitle = title?.takeIf { !it.isBlank() }
    return if (displayTitle != null) {
        PostItemCore(
            title = displayTitle,
            excerpt = strippedExcerptText,
            ampUrl = sourceAMPURL,
            images = displayImages
                .mapNotNull { it.toValidImage() },
            videos = inlineItems
                ?.filter { it.isVideo }
                ?.mapNotNull { it.toValidItem() }
                ?.filterIsInstance<VideoItem<FeedItem>>()
        )
    } else {
        null
    }
}

val FeedItem.style: String?
    get() = customizer?.customizations?.itemRenderHints?.style

/**
 * Only a null id makes this return null, and every other field is optional. Only the first
 * referring item is checked, and only if it is a status. It is converted with the same isInGroup
 * flag, and toStatusItem calls back into getValidCore for that referrer.
 */
fun FeedItem.getValidCore(isInGroup: Boolean): ItemCore<FeedItem>? {
    val itemId = id ?: return null

    val validStatusItem =
        referredByItems
            ?.getOrNull(0)
            ?.takeIf { it.isStatus }
            ?.toStatusItem(isInGroup = isInGroup)

    // dateCreated values of zero or below become null; for example 0 gives null and 1500 stays
    // 1500.
    return ItemCore(
        id = itemId,
        positionInFeed = getPositionInFeed(),
        legacyItem = this,
        captionItem = validStatusItem,
        isInGroup = isInGroup,
        service = service,
        dateCreated = dateCreated.takeIf { it > 0 },
        contentQuality = contentQuality ?: CONTENT_QUALITY_DEFAULT,
        displaySize = displaySize?.toValidItemSize(),
        sourceDomain = sourceDomain,
        moreStoriesSectionLink = moreStoriesSectionLink?.let { it.toValidSectionLink() },
        hasPaywall = paywall
    )
}

/**
 * Requires both a valid core and non-blank text, but sourceURL may be null. Section links that
 * fail conversion are dropped, and a null list becomes empty.
 */
fun FeedItem.toStatusItem(isInGroup: Boolean): StatusItem<FeedItem>? {
    val core = getValidCore(isInGroup) ?: return null
    val link = sourceURL
    val displayText = text?.takeIf { !it.isBlank() } ?: return null

    return StatusItem(
        core = core,
        sourceUrl = link,
        text = displayText,
        sectionLinks = sectionLinks
            ?.mapNotNull { it.toValidSectionLink() }
            ?: emptyList(),
        author = getAuthor(),
        style = style
    )
}

/**
 * Constructs a [ValidItem] from a [FeedItem], or returns null if the item is not valid.
 *
 * Clickable items that carry a [flintAd] are wrapped in a [NativeAdItem].
 **/
fun FeedItem.toValidItem(isInGroup: Boolean = false): ValidItem<FeedItem>? {
    val adInfo = flintAd
    val baseItem = toValidItemIgnoringAds(isInGroup) ?: return null

    // Only clickable results are wrapped. A non-clickable item with ad info is returned as it is,
    // and its flintAd is not carried over. Missing click tracking URLs become an empty list.
    return if (adInfo != null && baseItem is ValidClickableItem) {
        NativeAdItem(
            item = baseItem,
            flintAd = adInfo,
            clickValue = clickValue,
            clickTrackingUrls = clickTrackingUrls ?: emptyList()
        )
    } else {
        baseItem
    }
}

// Does not attempt to handle ads
private fun FeedItem.toValidItemIgnoringAds(isInGroup: Boolean = false): ValidItem<FeedItem>? {
    // The bare return null statements inside the let blocks leave the whole function, not just the
    // lambda, so any missing required field rejects the item outright.
    return when (type) {
        "group" -> {
            getValidCore(isInGroup)?.let { itemCore ->
                val title = customizer?.customizations?.title ?: title
                // Children are converted with isInGroup set to true, and invalid children are
                // dropped. If no child survives, nullIfEmpty turns the list into null and the
                // group is rejected.
                val articleItems = items
                    ?.mapNotNull { it.toValidItem(isInGroup = true) }
                    ?.nullIfEmpty() ?: return null
                val detailLink = detailSectionLink?.toValidSectionLink()
                // Comes out false when the customizer, its customizations or the render hints are
                // absent.
                val numbered = customizer?.let { customizer ->
                    customizer.customizations?.itemRenderHints?.numbered ?: false
                } ?: false
                // Text set by the customizer takes priority over the item's own description, just
                // as the customizer title does above.
                val displayText = customizer?.customizations?.text ?: description
                val franchiseLayoutStyle = customizer?.customizations?.franchise?.preferredLayoutStyle

                FranchiseItem(
                    core = itemCore,
                    title = title,
                    items = articleItems,
                    sectionLink = detailLink,
                    numbered = numbered,
                    description = displayText,
                    style = style,
                    preferredLayoutStyle = franchiseLayoutStyle,
                    groupType = groupType
                )
            }
        }

        "post" -> {
            // A non-empty similarItems list picks RoundupItem instead of PostItem. Both need a
            // sourceURL and a post core, which means a non-blank title, but the similar items
            // themselves are not passed on.
            val similars = similarItems
            if (similars.isNullOrEmpty()) {
                getValidCore(isInGroup)?.let { itemCore ->
                    val link = sourceURL ?: return null
                    PostItem(
                        core = itemCore,
                        sourceUrl = link,
                        author = getAuthor(),
                        postItemCore = getPostItemCore() ?: return null
                    )
                }
            } else {
                getValidCore(isInGroup)?.let { itemCore ->
                    val link = sourceURL ?: return null
                    RoundupItem(
                        core = itemCore,
                        author = getAuthor(),
                        postItemCore = getPostItemCore() ?: return null,
                        sourceUrl = link
                    )
                }
            }
        }

        "image" -> {
            // Needs a sourceURL and an availableImage that converts. The title falls back in order
            // to the primary item's plain text, then the stripped excerpt, then the first URL.
            getValidCore(isInGroup)?.let { itemCore ->
                val link = sourceURL ?: return null
                val availableImage = availableImage?.toValidImage()
                ImageItem(
                    core = itemCore,
                    sourceUrl = link,
                    image = availableImage ?: return null,
                    title = title ?: primaryItem.plainText ?: strippedExcerptText ?: urls?.firstOrNull(),
                    author = getAuthor(),
                    adMetricValues = adMetricValues?.toValidAdMetrics()
                )
            }
        }

        "album" -> {
            // Needs a non-blank stripped title, at least one convertible image among the children
            // flagged isImage, and a sourceURL.
            getValidCore(isInGroup)?.let { itemCore ->
                val title = strippedTitle?.nullIfBlank() ?: return null
                val imageList = items
                    ?.filter { it.isImage }
                    ?.mapNotNull { it.image?.toValidImage() }
                    ?.nullIfEmpty() ?: return null

                AlbumItem(
                    core = itemCore,
                    author = getAuthor(),
                    title = title,
                    description = description?.nullIfBlank(),
                    images = imageList,
                    sourceUrl = sourceURL ?: return null
                )
            }
        }

        "video" -> toVideoItem(isInGroup)

        "audio" -> {
            // The audio may sit on this item or on its first inline item
            val audioItem = takeIf { !it.audioURL.isNullOrBlank() }
                ?: inlineItems?.firstOrNull()?.takeIf { !it.audioURL.isNullOrBlank() }
                ?: return null

            // Media URL, title and artist come from audioItem, which may be the inline child.
            // Author, postedBy, description and album art always come from this item.
            getValidCore(isInGroup)?.let { itemCore ->
                AudioItem(
                    core = itemCore,
                    author = getAuthor(),
                    mediaUrl = audioItem.audioURL ?: return null,
                    title = audioItem.strippedTitle?.nullIfBlank(),
                    artist = audioItem.artist?.nullIfBlank(),
                    postedBy = postedBy?.nullIfBlank(),
                    description = description?.nullIfBlank(),
                    albumArtImage = albumArtImage?.toValidImage()
                )
            }
        }

        "activity" -> {
            getValidCore(isInGroup)?.let { itemCore ->
                val refersToItem = refersTo?.toValidItem() ?: return null
                ActivityItem(
                    core = itemCore,
                    author = getAuthor(),
                    refersTo = refersToItem
                )
            }
        }

        "status" ->
            toStatusItem(isInGroup)

        "feed" ->
            getValidCore(isInGroup)?.let { itemCore ->
                val actualTitle = title ?: return null
                // The link comes from the current user's getOrCreateSection, called with remoteid,
                // feedType, title, service and imageUrl. A missing remoteid or a link that fails
                // conversion rejects the item, and a missing sourceURL is replaced by a fixed
                // fallback URL.
                val sectionDetailsLink = remoteid
                    ?.let { remoteId ->
                        FlipboardManager.instance.currentUser.getOrCreateSection(
                            remoteId, feedType, title, service, imageUrl, false
                        )
                    }
                    ?.toValidSectionLink()
                    ?: return null
                SectionLinkItem(
                    core = itemCore,
                    sourceUrl = sourceURL ?: "https://home.example",
                    title = actualTitle,
                    sectionLink = sectionDetailsLink,
                    feedType = feedType,
                    image = image?.toValidImage(),
                    author = getAuthor(),
                    isStoryboardSection = isStoryboardSection,
                    followers = section?.followers ?: followers
                )
            }

        "section" ->
            getValidCore(isInGroup)?.let { itemCore ->
                val actialTitle = title ?: return null
                // Unlike the feed branch, the link is taken straight from detailSectionLink.
                // feedType and the image come from the nested section, and its followers count is
                // preferred over the item's own.
                SectionLinkItem(
                    core = itemCore,
                    sourceUrl = sourceURL ?: "https://home.example",
                    title = actialTitle,
                    sectionLink = detailSectionLink?.toValidSectionLink() ?: return null,
                    feedType = section?.feedType,
                    image = section?.tileImage?.toValidImage(),
                    author = getAuthor(),
                    isStoryboardSection = isStoryboardSection,
                    followers = section?.followers ?: followers
                )
            }

        "sectionCover" ->
            getValidCore(isInGroup)?.let { itemCore ->
                SectionCoverItem(
                    core = itemCore,
                    sectionId = section?.remoteid ?: return null,
                    title = title ?: return null,
                    image = section?.tileImage?.toValidImage(),
                    imageAttribution = imageAttribution?.nullIfBlank(),
                    description = description,
                    author = getAuthor()
                )
            }

        else ->
            getValidCore(isInGroup)?.let { itemCore ->
                UnknownItem(itemCore, sourceURL ?: return null).also {
                    // This is not supposed to happen
                    CrashReporter.recordException(IllegalArgumentException("Trying to convert unknown item type: $type"))
                }
            }
    }
}

/**
 * Maps the three sizes one to one. Because this is an exhaustive when over an enum, adding a new
 * constant to CustomizationsRenderHints.Size stops this from compiling until a mapping is added.
 */
private fun CustomizationsRenderHints.Size.toValidItemSize(): ValidItem.Size =
    when (this) {
        CustomizationsRenderHints.Size.Small -> ValidItem.Size.Small
        CustomizationsRenderHints.Size.Medium -> ValidItem.Size.Medium
        CustomizationsRenderHints.Size.Large -> ValidItem.Size.Large
    }

/**
 * YouTube handling is chosen only by an exact sourceDomain of "youtube.com". Either kind needs a
 * title and a sourceURL; for YouTube the sourceURL becomes youtubeUrl.
 */
fun FeedItem.toVideoItem(isInGroup: Boolean): VideoItem<FeedItem>? {
    return if (sourceDomain == "youtube.com") {
        getValidCore(isInGroup)?.let { core ->
            VideoYoutubeItem(
                core = core,
                title = title ?: return null,
                description = description,
                image = posterImage?.toValidImage(),
                author =
                    // for YouTube content, the author is taken from the primary item
                    if (service == "youtube") {
                        // This check looks at service rather than sourceDomain, so a youtube.com
                        // item from another service keeps its own author.
                        primaryItem.getAuthor()
                    } else {
                        getAuthor()
                    },
                youtubeUrl = sourceURL ?: return null
            )
        }
    } else {
        // A duration of zero or below becomes null. The playable URL is h264URL, then
        // videoSiteURL, then sourceURL, so an item with only a sourceURL plays that page URL.
        getValidCore(isInGroup)?.let { itemCore ->
            VideoUrlItem(
                core = itemCore,
                sourceUrl = sourceURL ?: return null,
                title = title ?: return null,
                description = description,
                image = posterImage?.toValidImage(),
                author = getAuthor(),
                mimeType = mimeType,
                duration = duration.takeIf { it > 0 },
                videoUrl = h264URL ?: videoSiteURL ?: sourceURL ?: return null
            )
        }
    }

}
