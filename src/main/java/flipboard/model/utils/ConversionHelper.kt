/*
 * Builds Commentary, Magazine, Author and FeedSectionLink objects by copying matching fields from
 * accounts, stored descriptors, feed items and sections into new instances. The functions are
 * independent and can be called in any order. feedItemListToMagazineList hands the author fields
 * to the private feedItemToAuthor helper. feedItemToFeedSectionLink is the only function that
 * reads global state: it looks up the current user's sections through FlipboardManager.instance to
 * set the follow flag.
 */
package flipboard.model.utils

import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.service.Account
import flipboard.service.AccountReader
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section

import json.JsonUtil

object ConversionHelper {
	/**
	 * converts an account to a commentary
	 */
    @JvmStatic
    fun accountToCommentary(commentaryType: String, commentText: String?, account: Account): Commentary {
        val commentary = Commentary()
        commentary.service = account.service
        commentary.authorUsername = account.screenName
        commentary.authorDisplayName = account.name
        commentary.userid = account.userId
        commentary.type = commentaryType
        commentary.text = commentText
        // Only the profile image URL is filled, as the second Image argument; the other arguments
        // are null.
        commentary.authorImage = Image(null, account.profileImageUrl, null, null, null, null)
        // Creation time is stored in whole seconds: for example, 1,234,567 ms becomes 1,234,
        // because integer division drops the remainder.
        commentary.dateCreated = System.currentTimeMillis() / 1000
        // A new commentary starts with no section links and a zero comment count.
        commentary.sectionLinks = null
        commentary.commentCount = 0
        return commentary
    }

	/**
	 * converts the descriptor stored in a database handler to a magazine
	 */
	@JvmStatic
	fun databaseHandlerToMagazine(handler: AccountReader): Magazine? {
        // Returns null when the handler has no descriptor blob; otherwise the blob is parsed as
        // Magazine JSON.
        val magazineJSON = handler.getBlob("descriptor") ?: return null
        return JsonUtil.fromJson(magazineJSON, Magazine::class.java)
    }

    /**
     * Maps each feed item to a new Magazine and keeps the list order; an empty input gives an
     * empty list.
     */
    @JvmStatic
    fun feedItemListToMagazineList(feedItemList: List<FeedItem>): List<Magazine> {
        return feedItemList.map { feedItem ->
            val mag = Magazine()
            mag.title = feedItem.title
            // Only the exact lowercase string "public" gives a public magazine; null or any other
            // value falls back to private.
            mag.magazineVisibility = if ("public" == feedItem.magazineVisibility) MagazineVisibility.publicMagazine
            else MagazineVisibility.privateMagazine
            mag.remoteid = feedItem.remoteid
            mag.author = feedItemToAuthor(feedItem)
            mag.feedType = feedItem.feedType
            mag.image = feedItem.image
            mag
        }
    }


    /**
     * Builds a new Author from the item's four author fields; only feedItemListToMagazineList
     * calls it.
     */
    @JvmStatic
    private fun feedItemToAuthor(feedItem: FeedItem): Author {
        val author = Author()
        author.authorUsername = feedItem.authorUsername
        author.authorDisplayName = feedItem.authorDisplayName
        author.authorImage = feedItem.authorImage
        author.userid = feedItem.userid
        return author
    }

	/**
	 * convert an item to a feed section link
	 */
	@JvmStatic
	fun feedItemToFeedSectionLink(feedItem: FeedItem): FeedSectionLink {
        val feedSectionLink = FeedSectionLink()
        feedSectionLink.remoteid = feedItem.remoteid
        feedSectionLink.title = feedItem.title
        // The image is set only when availableImage and its image are both non-null; the value
        // goes in the third Image argument, otherwise the image stays null.
        feedSectionLink.image = feedItem.availableImage?.image?.let { Image(null, null, it, null, null, null) }
        feedSectionLink._private = feedItem._private
        // If the current user has no section with this remote id, isFollowingAuthor is left
        // unchanged.
        val section = FlipboardManager.instance.user.findSectionByRemoteId(feedSectionLink.remoteid)
        if (section != null) {
            feedSectionLink.isFollowingAuthor = section.isFollowing()
        }
        feedSectionLink.userID = feedItem.userid
        feedSectionLink.description = feedItem.description
        feedSectionLink.type = feedItem.feedType
        feedSectionLink.service = feedItem.service
        return feedSectionLink
    }

	/**
	 * creates a section link for a section
	 */
	@JvmStatic
	fun sectionToFeedSectionLink(section: Section, feedType: String?): FeedSectionLink {
        val feedSectionLink = FeedSectionLink()
        feedSectionLink.remoteid = section.remoteId
        feedSectionLink.title = section.displayTitle
        // Unlike feedItemToFeedSectionLink, an Image is always created here, even when imageUrl is
        // null.
        feedSectionLink.image = Image(null, null, section.imageUrl, null, null, null)
        feedSectionLink._private = section.isPrivate()
        // The follow state comes straight from the given section, with no user lookup.
        feedSectionLink.isFollowingAuthor = section.isFollowing()
        feedSectionLink.userID = section.userId
        // The type comes from the caller's argument, not from the section.
        feedSectionLink.type = feedType
        feedSectionLink.service = section.serviceName
        return feedSectionLink
    }
}
