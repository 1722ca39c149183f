/*
 * Holds one content item as decoded from JSON, with Gson's SerializedName marking the few fields
 * whose JSON key differs from the property name. Most properties are plain stored values, but five
 * getters compute their result: four fall back to another property when their own is null, and the
 * magazine link is checked against the manager's restriction state on every read. Properties with
 * a private setter can still be filled when Gson writes the field by reflection, but other code
 * can only read them. Since Gson builds the object through the no-argument constructor, a key
 * missing from the JSON leaves the initializer value in place.
 */
package flipboard.model

import flipboard.model.BaseFavorites
import com.google.android.gms.ads.AdSize
import flipboard.service.FlipboardManager
import com.google.gson.annotations.SerializedName
import app.notifications.NotificationType
import restrictions.ContentRestrictions

open class ItemFromServer : BaseFavorites() {
    /**
     * The JSON key "private" is a Kotlin modifier word, so it is mapped onto this underscored
     * name.
     */
    @SerializedName("private")
    var _private: Boolean = false

    var canFetchCommentary: Boolean = true
    var canLike: Boolean = true
    var canUnlike: Boolean = true
    var canUnread: Boolean = true
    var image: Image? = null
    var canReply: Boolean = true
    var canShare: Boolean = true
    var canShareLink: Boolean = true
    var canSaveImage: Boolean = true
    var canAutoplay: Boolean = true
    /**
     * An item whose JSON has no prominence key keeps 0.5, not 0.
     */
    var prominence: Float = 0.5f
    /**
     * Java callers reach this through getVAST(), and the JSON key is "VAST" in capitals.
     */
    @get:JvmName("getVAST") @SerializedName("VAST") var vast: Vast? = null
    var EOS: Boolean = false
    var kvs: MutableMap<String, Any>? = null
        private set
    var reason: Note? = null
    var wantsFullPage: Boolean = false
    var article: FeedArticle? = null
    var text: String? = null
    var id: String? = null
    var title: String? = null
    var subtitle: String? = null
    var caption: String? = null
    var description: String? = null
    var message: String? = null
        private set
    var language: String? = null
    var type: String? = null
    var subtype: String? = null
    var sectionID: String? = null
    var itemPrice: String? = null
    var partnerID: String? = null
    var meteringEnabled: Boolean = false
    var audioURL: String? = null
    var urls: MutableList<String>? = null
    var items: MutableList<FeedItem>? = null
    var similarItems: List<FeedItem>? = null
    var mainItem: FeedItem? = null
    var dateCreated: Long = 0
    var hashCode: Long = 0
    var sourceAMPURL: String? = null
    var originalFlip: FeedItem? = null
    var sourceURL: String? = null
    var sourceDomain: String? = null
        private set

    // The magazine link is withheld while any of the restrictions below applies.
    var sourceMagazineURL: String? = null
        get() {
            // Copying the field into a local lets the null check smart-cast it, and a null field
            // returns null without consulting the manager at all.
            val url = field
            if (url != null) {
                // The link restriction hides the URL only if it is also enforced, so a restriction
                // that is present but not enforced, with no other condition true, still returns
                // the URL.
                val hidden = (FlipboardManager.getInstance().hasLinkRestriction() && FlipboardManager.getInstance().enforcesLinkRestriction()) ||
                    FlipboardManager.isRestricted() ||
                    !FlipboardManager.getInstance().allowsSourceLinks() ||
                    ContentRestrictions.isActive()
                if (!hidden) {
                    return url
                }
            }
            return null
        }
    var user: UserServices? = null
    var postedBy: String? = null
    var publisher: String? = null
    var license: String? = null
    var referrer: String? = null
        private set
    var height: Int = 0
    var width: Int = 0
    var remoteid: String? = null
    var groups: List<SidebarGroup>? = null
    var feedTitle: String? = null
    var feedType: String? = null
    var service: String? = null
    var flipboardItemURL: String? = null
        private set
    var mimeType: String? = null
    var inlineItems: MutableList<FeedItem>? = null
    var backgroundColor: String? = null
    var textColor: String? = null
    var imageURL: String? = null
    var coverImage: Image? = null
    var contentImage: Image? = null
        private set
    var hideOnCover: Boolean = false
    var noItemsText: String? = null
    /**
     * Defaults to -1, so an absent key is not the same as a status of 0.
     */
    var noItemStatus: Int = -1
    var inlineImage: Image? = null
    var albumArtImage: Image? = null
    var h264URL: String? = null
    var videoInfo: Ad.VideoInfo? = null
    var sectionLinks: List<FeedSectionLink>? = null

    @SerializedName("sections")
    var sections: List<FeedSectionLink>? = null
    var profileSectionLink: FeedSectionLink? = null
    var reasonSimple: Note? = null
        private set
    var groupType: String? = null
    var success: Boolean = false
    var invite: Invite? = null
    var verifiedType: String? = null
    var userid: String? = null
    var pageKey: String? = null
    var referredByItems: List<FeedItem>? = null
    var crossPosts: List<FeedItem>? = null
    var refersTo: FeedItem? = null
    var groupId: String? = null
    var groupRenderHints: FeedItemRenderHints? = null
    var totalCount: Int = 0
    var neverLoadMore: Boolean = false
    var hideCaretIcon: Boolean = false
    var impressionValue: String? = null
    var clickValue: String? = null
    var clickTrackingUrls: List<String>? = null
    var excerptText: String? = null
    var subhead: String? = null
    var imageAttribution: String? = null
    var canRead: Boolean = false
    var visibilityDisplayName: String? = null
    /**
     * Nullable, so an explicit JSON null yields null while a missing key leaves 0.
     */
    var followers: Int? = 0
    var magazineVisibility: String? = null
    var hideTimelineDate: Boolean = false
    var sidebarType: String? = null
    var size: AdSize? = null
    var dfp_unit_id: String? = null
    var dfp_ad_sizes: List<DfpAdSize>? = null
    var adhints: AdHints? = null
        private set
    var cta_text: String? = null
        private set
    var sponsored: Boolean = false
    var nsfw: Int = 0
    var script: String? = null
    var endOfArticleHTML: String? = null
    var paywall: Boolean = false
        private set
    var action: String? = null
    /**
     * Private and read only as the fallback inside callToActionText.
     */
    private var actionTitle: String? = null
    var actionURL: String? = null
        private set
    var contentService: String? = null
    var videoService: String? = null
    var contentTitle: String? = null
        private set
    var authorUsername: String? = null
    var hostDisplayName: String? = null
    var authorImage: Image? = null
    var videoSiteURL: String? = null
    var videoClipURL: String? = null
    var posterImage: Image? = null
        private set
    var time: Long = 0
    var fullText: String? = null
    var section: FeedSection? = null
        private set
    var preselected: Boolean = false
    var duration: Long = 0
    var artist: String? = null
    var grouped: Boolean = false
    var vastCDNKey: String? = null
        private set
    var magazineTarget: String? = null
    var adPreRollOk: Boolean = false
        private set
    var contentQuality: String? = null
        private set
    var piped: Boolean = false
        private set
    var additionalUsage: Map<String, Any>? = null
    var metricValues: AdMetricValues? = null
    var pinnedNotification: Boolean = false
    /**
     * A stored value wins; if it is null the private actionTitle is returned, so an item with only
     * actionTitle "Open" reports "Open".
     */
    var callToActionText: String? = null
        get() = if (field != null) field else this.actionTitle
    var isRead: Boolean = false
    var hideSourceUrl: Boolean = false
    /**
     * Falls back to the item id, so an item with no next key but id "a1" pages with "a1".
     */
    var nextPageKey: String? = null
        get() = if (field != null) field else this.id
    var hideContributors: Boolean = false
    var isRetweetText: Boolean = false
        private set
    var notificationType: NotificationType? = null
    var socialId: String? = null
        private set
    var flipboardSocialId: String? = null
        private set
    /**
     * Read-only and computed on every read, returning the social id when set and the item id
     * otherwise.
     */
    val flipboardSocialActivityId: String?
        get() = if (this.flipboardSocialId != null) this.flipboardSocialId else this.id
    var adChoicesImage: String? = null
        private set
    var adChoicesClickUrl: String? = null
        private set
    /**
     * The host name takes precedence over the stored author name, even when both are set.
     */
    var authorDisplayName: String? = null
        get() {
            // Order is hostDisplayName, then the field itself, then authorUsername; with host
            // null, field null and username "u", the result is "u".
            var str = this.hostDisplayName
            if (str == null) {
                str = field
                if (str == null) {
                    str = this.authorUsername
                }
            }
            return str
        }
    var customizer: FeedItemCustomizer? = null
    var original: FeedItem? = null
    /**
     * Declared val, so Kotlin callers cannot change it from true.
     */
    val adOK: Boolean = true
}
