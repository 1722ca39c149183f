/*
 * Builds ValidSectionLink values from feed section links, sections and feed items. The two feed
 * sources return null when remoteid is null, while a Section always yields a link. Images pass
 * through toValidImage and may become null.
 */
package flipboard.model

import flipboard.service.Section

fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    if (remoteid == null) return null
    return ValidSectionLink(
        remoteid,
        type ?: ValidSectionLink.TYPE_UNKNOWN,
        feedType,
        title,
        description,
        image?.toValidImage(),
        service,
        _private,
        referringText,
        referringTextLoc)
}

/**
 * No type or referring text is passed, so those fields keep their TYPE_UNKNOWN and null defaults.
 */
fun Section.toValidSectionLink(): ValidSectionLink {
    return ValidSectionLink(
        remoteId,
        feedType = feedType,
        title = displayTitle,
        description = tocSection.description,
        image = tocSection.image?.toValidImage(),
        service = serviceName,
        isPrivate = isPrivate())
}

fun FeedItem.toValidSectionLink(): ValidSectionLink? {
    val remoteId = remoteid ?: return null
    return ValidSectionLink(
        remoteId,
        type ?: ValidSectionLink.TYPE_UNKNOWN,
        feedType,
        title,
        description,
        image?.toValidImage(),
        service,
        _private)
}
