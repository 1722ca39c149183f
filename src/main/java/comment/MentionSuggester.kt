/*
 * Tracks which feed item, and optionally which comment, a reply is aimed at, and turns that item's
 * comments into profile search results for mention suggestions. The two reply setters keep
 * feedItem, comment and replyTarget in step, and searchMentions reads whatever feedItem they last
 * stored.
 */
package comment

import android.content.Context
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import app.res3.DrawableIds
import app.res3.StringRes
import app.android.util.containsText
import io.reactivex.rxjava3.core.Observable

class MentionSuggester(val commentInput: FLMentionEditText?) {
    var feedItem: FeedItem? = null
        private set
    var comment: Commentary? = null
        private set
    /**
     * Is REPLY_TO_COMMENT only after setReplyToComment; setReplyToThread, and so also the
     * itemReplyingTo setter, puts it back and clears comment.
     */
    var replyTarget = ReplyTarget.REPLY_TO_THREAD
        private set

    /** The item being replied to; setting it starts a reply to that item's thread. */
    var itemReplyingTo: FeedItem?
        get() = feedItem
        set(value) = setReplyToThread(value)

    val selectedComment: Commentary?
        get() = comment

    /**
     * Emits one result per matching comment, so an author with three matching comments is
     * suggested three times; with no feed item or no commentary list it completes empty.
     */
    fun searchMentions(context: Context, searchTerm: String): Observable<SearchResultItem> {
        val result = feedItem?.commentary?.commentary?.let {
            // Drops the first character, so "@ann" searches for "ann"; searchTerm must hold at
            // least one character or substring throws.
            val nameToSearch = searchTerm.substring(1, searchTerm.length)
            // The same pixel size is later used as both width and height when picking the avatar
            // URL.
            val authorAvatarSize = context.resources.getDimensionPixelSize(DrawableIds.resh)
            return@let Observable.fromIterable(it)
                .filter { item -> matchesAuthor(nameToSearch, item) }
                .map { item -> item.toSearchResult(context, authorAvatarSize) }
        }
        return result ?: Observable.empty()
    }

    fun setReplyToComment(feedItem: FeedItem, comment: Commentary) {
        this.feedItem = feedItem
        this.comment = comment
        replyTarget = ReplyTarget.REPLY_TO_COMMENT
    }

    fun setReplyToThread(feedItem: FeedItem?) {
        this.feedItem = feedItem
        this.comment = null
        replyTarget = ReplyTarget.REPLY_TO_THREAD
    }

    /**
     * Only entries whose type is exactly "comment" can match, whatever their author name.
     */
    private fun matchesAuthor(nameToSearch: String, commentary: Commentary): Boolean {
        return "comment" == commentary.type
                && commentary.authorDisplayName.containsText(nameToSearch, true)
    }

    private fun Commentary.toSearchResult(context: Context, size: Int): SearchResultItem {
        return SearchResultItem().apply {
            // this@toSearchResult reads from the Commentary rather than from the SearchResultItem
            // that apply is building.
            userid = this@toSearchResult.userid
            title = this@toSearchResult.authorDisplayName
            feedType = SearchResultItem.FEED_TYPE_PROFILE
            description = context.resources.getString(StringRes.comment_write_comment_hint)
            // When authorImage is null, imageURL is left unset.
            authorImage?.let { imageURL = it.getBestFitUrl(size, size) }
        }
    }
}
