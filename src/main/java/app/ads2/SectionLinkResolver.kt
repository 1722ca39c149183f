package app.ads2

import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.Section

/** Resolves the section a tap on an item's author or publisher leads to. */
object SectionLinkResolver {

    /** The author's section link of [item]; an item without one leads to the section built from the item itself. */
    fun getAuthorSectionLink(item: FeedItem): ValidSectionLink =
        item.authorSectionLink?.toValidSectionLink() ?: Section(item).toValidSectionLink()

    fun resolveAuthorSectionLink(item: FeedItem): ValidSectionLink = getAuthorSectionLink(item)

    fun getTransitionSectionLink(item: FeedItem): ValidSectionLink = getAuthorSectionLink(item)
}
