/*
 * Wraps a feed entry from the server and derives from it what the UI, social and ad code need: the
 * image to show, caption text, section links, ad sizes and brand-safety keyword sets. Many of
 * these derivations recurse into related items: album and inline sub-items, referring items, the
 * chain of originals and the parent group. Likes, shares and comments live in a lazily created
 * commentary value. setActivity, setNewCommentary, setShared and the isLiked setter replace or
 * edit that value inside FlipboardManager.runOnMainOrPost and then call weakly held observers.
 * Equality and hashing both combine the id, the inherited hashCode field and the attached ad.
 */
package flipboard.model

import android.net.Uri
import android.text.TextUtils
import android.util.Patterns
import androidx.recyclerview.widget.DiffUtil
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.section.item.DiscoModStyle
import flipboard.service.ActivityUtil
import flipboard.service.AdManager
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.service.User2
import app.ads2.SocialHelper
import app.android.util.LazyValue
import app.android.util.BottomSheetUtil as ScreenUtil
import app.android.util.WebUtils
import app.android.util.differsByPrefix
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.abs

class FeedItem : ItemFromServer {
    @Transient
    var discoModStyle: DiscoModStyle = DiscoModStyle.CAROUSEL

    @Transient
    var parentGroup: FeedItem? = null

    @delegate:Transient
    val plainText: String? by lazy(FeedItemPlainTextClosure2(this))

    /**
     * Picks the image in a fixed order. A section returns its tile image even when that is null,
     * with no fallback. A video returns its poster if valid. An album returns the first valid
     * image among its sub-items. Anything else gets the first valid one of inline image, album art
     * and image.
     */
    val availableImage: Image?
        get() {
            if (isSection)  {
                return section?.tileImage
            }
            if ((isVideo) && (posterImage?.isValid == true)) {
                return posterImage
            }
            if (isAlbum) {
                val albumSubItemImage = items
                    ?.asSequence()
                    ?.map(FeedItemAvailableImageAlbumSubItemImageClosure)
                    ?.firstOrNull { it?.isValid == true }
                if (albumSubItemImage != null) {
                    return albumSubItemImage
                }
            }
            return arrayOf(inlineImage, albumArtImage, image).firstOrNull { it?.isValid == true }
        }

    /**
     * Returns null when availableImage is null.
     */
    fun getBestUrl(requestedWidth: Int, requestedHeight: Int): String? {
        val image = availableImage ?: return null
        val largeUrl = image.largeURL
        return when {
            // The MIME type comes only from the extension of the large URL. When it contains
            // "gif", that URL is returned whatever size was asked for; otherwise the image chooses
            // its own best fit.
            largeUrl != null && WebUtils.mimeType(null, WebUtils.extension(largeUrl))?.contains("gif") == true -> largeUrl
            else -> image.getBestFitUrl(requestedWidth, requestedHeight)
        }
    }

    val largestUrl: String?
        get() = getBestUrl(Int.MAX_VALUE, Int.MAX_VALUE)

    val idString: String?
        get() = id?.toString()

    @Transient
    var sponsoredUrlClickout = false

    @Transient
    var hideAvatar = false

    @Transient
    private var hideCaptionInAttribution = false

    @Transient
    var sponsoredBy: String? = null

    @Transient
    var sponsoredItemLogoImageUrlLightMode: Uri? = null

    @Transient
    var sponsoredItemLogoImageUrlDarkMode: Uri? = null

    var sponsor: String? = null

    @Transient
    var adHolder: AdManager.AdHolder? = null

    @Transient
    private var referUrl: String? = null

    @Transient
    var presentedBy: String? = null

    @Transient
    var sponsorUrl: String? = null

    @Transient
    var advertiserName: String? = null

    @Transient
    var isSponsoredByBrand = false

    @Transient
    var isBrandSafetyAd = false

    var adTopics: List<String>? = null
    var adSafeTags: List<String>? = null
    var adSecondaryTopics: List<String>? = null
    var marketKeys: List<String>? = null
    var amphoraInjected: String? = null
    var contentTier: Boolean? = null

    @Transient
    var dfpUnifiedNativeAd: NativeAd? = null

    @Transient
    var dfpNativeCustomTemplateAd: NativeCustomFormatAd? = null

    var itemInsertIndex = 0

    var logoUrl: String? = null

    @Transient
    private var positionInFeed: Int? = null

    /**
     * Created lazily by the closure and replaced as a whole by setActivity and by setNewCommentary
     * when reset is true.
     */
    @delegate:Transient
    var commentary: CommentaryResult.Item by LazyValue(FeedItemCommentaryClosure2)

    /**
     * Observers are held weakly, so registering does not keep an observer alive; cleared
     * references are pruned during notifyCommentaryChanged.
     */
    @delegate:Transient
    private var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by LazyValue(FeedItemCommentaryChangedObserversClosure2)

    fun addObserver(observer: CommentaryChangedObserver) {
        // Compares by identity with the live referents, so adding the same instance twice
        // registers it once.
        if (!commentaryChangedObservers.any { observer === it.get() }) {
            commentaryChangedObservers.add(WeakReference(observer))
        }
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        // filter builds a separate list first, so removing entries does not modify the list being
        // iterated.
        commentaryChangedObservers.filter { it.get() === observer }.forEach {
            commentaryChangedObservers.remove(it)
        }
    }

    fun isAMP(): Boolean = !TextUtils.isEmpty(sourceAMPURL)

    val captionItem: FeedItem?
        get() {
            val primaryItem = primaryItem
            val plainText = primaryItem.plainText
            // The primary item counts as a caption source only if it is another item with
            // non-empty plain text and the title passes differsByPrefix against that text.
            return if (primaryItem != this && !TextUtils.isEmpty(plainText) && title.differsByPrefix(plainText)) {
                primaryItem
            } else {
                null
            }
        }

    /**
     * Text comes from one of three sources in priority order: this item's own text for an
     * attribution tweet, then the first referring item, then the caption item.
     */
    val captionText: String?
        get() {
            // Retweet text never yields a caption.
            if (primaryItem.isRetweetText) {
                return null
            }
            // True when the primary item is a twitter item whose chain of originals leads to a
            // different item.
            val topLevelItemIsAttributionTweet = (
                primaryItem.isAttributionTweet
                    && !primaryItem.isRetweetText
                    && primaryItem.findOriginal() != primaryItem
                )
            val attrItem = referredByItems?.firstOrNull()
            // A referring item is used only if it is not a comment, has plain text, is not a
            // retweet, and either the title is empty or differs by prefix from that text.
            val text: String? = if (topLevelItemIsAttributionTweet) {
                plainText
            } else if (attrItem != null
                && !attrItem.isType("comment")
                && !attrItem.plainText.isNullOrEmpty()
                && !attrItem.isRetweetText
                && (title.isNullOrEmpty() || title.differsByPrefix(attrItem.plainText))
            ) {
                attrItem.plainText
            } else {
                captionItem?.text
            }
            // WEB_URL must match the whole string, so text made of nothing but a URL gives null,
            // while a sentence that contains a URL is kept.
            return text?.takeIf { !Patterns.WEB_URL.matcher(it).matches() }
        }

    @delegate:Transient
    val itemForFlipboardLike: FeedItem? by lazy(FeedItemItemForFlipboardLikeClosure2(this))

    /* Social integration */

    fun isAttributionLike(): Boolean = "like" == type

    val isAttributionTweet: Boolean
        get() = "twitter" == service

    val isAttributionYouTube: Boolean
        get() = sourceDomain == "youtube.com"

    val isLikeSubtype: Boolean
        get() = "like" == subtype

    val isStatus: Boolean
        get() = isType("status")

    fun isVideoAd(): Boolean = isCinemaLoop || vast != null

    val isVast: Boolean
        get() = vast != null

    fun socialServiceName(): String? {
        // When both social ids are set and equal, the item counts as a flipboard item whatever its
        // service field says.
        return if (socialId != null && flipboardSocialId != null && socialId == flipboardSocialId)
            "flipboard"
        else
            service
    }

    val feedItemSocialId: String?
        get() = flipboardSocialId ?: id

    val itemActivityId: String?
        get() {
            val service = socialServiceName()
            // Flipboard items report their flipboard social id; others, or flipboard items without
            // one, report the plain id.
            return if ("flipboard" == service && flipboardSocialId != null) {
                flipboardSocialId
            } else id
        }

    override fun equals(other: Any?): Boolean {
        return if (other === this) {
            true
        } else if (other !is FeedItem) {
            false
        } else {
            // Compares the inherited hashCode field, not the method. The ad is compared by
            // reference, so two items with equal ids but different ad objects are unequal.
            other.id == id && hashCode == other.hashCode && flintAd === other.flintAd
        }
    }

    /**
     * This item has been liked by the current user.
     *
     * @return `true` if the account of this item's social service has liked this item
     */
    var isLiked: Boolean
        get() {
            // The account is looked up for socialServiceName(), so a matching flipboard social id
            // routes the check to the flipboard account.
            val account = FlipboardManager.instance
                .currentUser
                .getAccount(socialServiceName())

            // Without an account for that service the item reads as not liked.
            return account?.let { SocialHelper.isLiked(commentary, it) } ?: false
        }
        set(value) {
            FlipboardManager.instance.currentUser.getAccount(socialServiceName())?.let {
                // Observers are told only when setLiked returns true, and the call is run on or
                // posted to the main thread.
                if (SocialHelper.setLiked(commentary, value, it)) {
                    FlipboardManager.instance.runOnMainOrPost {
                        notifyCommentaryChanged()
                    }
                }
            }
        }

    fun canLike(service: ConfigService): Boolean {
        // Both the service's configuration and the item's own flag must allow liking.
        return service.supportsLike && canLike
    }

    fun canUnlike(service: ConfigService): Boolean {
        // Unliking also requires that liking is allowed.
        return canLike(service) && service.supportsUnlike && canUnlike
    }

    fun canShare(service: ConfigService): Boolean {
        // A share button title key is also required, either primary or secondary.
        return canShare && service.canShare &&
            (service.primaryShareButtonTitleKey != null || service.secondaryShareButtonTitleKey != null)
    }

    fun canShareUrl(): Boolean {
        return canShareLink && !sourceURL.isNullOrEmpty()
    }

    fun hasSocialContext(): Boolean = isStatus || !referredByItems.isNullOrEmpty()

    fun hasReferredByItems(): Boolean = referredByItems?.isNotEmpty() == true

    fun hasItemActionBarAttribution(): Boolean {
        return referredByItems?.any { it.authorDisplayName != null } == true
    }

    fun hasReason(): Boolean {
        return !reason?.sectionLinks.isNullOrEmpty()
    }

    fun hasDoubleChinAttribution(): Boolean {
        // Like hasRetweetAttribution, this needs the primary item's chain of originals to end at
        // another item; the two differ only in whether the primary item's service is "flipboard".
        val primaryItem = primaryItem
        val original = primaryItem.findOriginal()
        val isFlipboardService = primaryItem.service != null && primaryItem.service == "flipboard"
        return original !== primaryItem && isFlipboardService
    }

    fun hasRetweetAttribution(): Boolean {
        val primaryItem = primaryItem
        val original = primaryItem.findOriginal()
        val isFlipboardService = primaryItem.service != null && primaryItem.service == "flipboard"
        return original !== primaryItem && !isFlipboardService
    }

    fun hasAnyActivity(): Boolean {
        // Recurses into cross-posts, skipping null entries.
        return commentary.anyActivity() || crossPosts?.filterNotNull()?.any { it.hasAnyActivity() } == true
    }

    fun isAuthor(user: User2): Boolean {
        val userid = primaryItem.userid
        val uid = user.uid
        // A null uid or the uid "0" never counts as the author.
        return uid != null && "0" != uid && user.uid == userid
    }

    /* misc */

    fun getOriginalWidth(): Int = availableImage?.original_width ?: 0

    fun getOriginalHeight(): Int = availableImage?.original_height ?: 0

    /**
     * The account is looked up by the raw service, not socialServiceName(). The lookup, the update
     * and the notification all run together on the main thread, and observers are told whenever an
     * account exists.
     */
    fun setShared() {
        FlipboardManager.instance.runOnMainOrPost {
            FlipboardManager.instance
                .currentUser
                .getAccount(service)
                ?.let {
                    SocialHelper.setShared(commentary, true, it)
                    notifyCommentaryChanged()
                }
        }
    }

    /**
     * A creation date of 0 also hides the date.
     */
    fun hideTimelineDate(): Boolean = hideTimelineDate || dateCreated == 0L

    /**
     * Follows original before originalFlip, recursively, and returns the last item reached. For
     * example, if A.original is B and B.originalFlip is C, the result is C. The chain must not
     * loop, or this recurses without end.
     */
    fun findOriginal(): FeedItem = original?.findOriginal() ?: originalFlip?.findOriginal() ?: this

    @Transient
    private var activityExpires: Long = 0

    override fun hashCode(): Int {
        // Built from the same three parts as equals. Reference-equal ads have equal hash codes, so
        // equal items always hash alike.
        var result = id.hashCode()
        result = 31 * result + hashCode.hashCode()
        return 31 * result + (flintAd?.hashCode() ?: 0)
    }

    fun hasSameSourceUrl(other: FeedItem): Boolean {
        // Whether AMP or plain URLs are compared depends only on the other item. Each side falls
        // back to its refersTo item's URL, and a null URL on this side never matches.
        return if (other.isAMP()) {
            val url = sourceAMPURL ?: refersTo?.sourceAMPURL
            val otherUrl = other.sourceAMPURL ?: other.refersTo?.sourceAMPURL
            url != null && url == otherUrl
        } else {
            val url = sourceURL ?: refersTo?.sourceURL
            val otherUrl = other.sourceURL ?: other.refersTo?.sourceURL
            url != null && url == otherUrl
        }
    }

    fun canShowOnCover(): Boolean {
        // True if any of the three images allows cover display; availableImage's type-specific
        // choice is not consulted.
        return inlineImage?.canShowOnCover() == true ||
            albumArtImage?.canShowOnCover() == true ||
            image?.canShowOnCover() == true
    }

    /**
     * Needs an image, a non-NSFW item, source pixels at least as large as the target area, and an
     * aspect ratio within the configured tolerance of the target's.
     */
    fun canShowFullBleedImage(widthFraction: Float, heightFraction: Float): Boolean {
        val availableImage = availableImage ?: return false
        // Any positive nsfw value rules out full bleed.
        if (nsfw > 0) {
            return false
        }
        val density = FlipboardManager.instance.resources.displayMetrics.density
        // screen area in dp that the image has to cover
        val width = ScreenUtil.getScreenWidth() * widthFraction / density
        // Pixels divided by density give dp. For example, a 1080x1920 px screen at density 3 with
        // both fractions 1 gives 360x640 dp, a target ratio of 0.5625.
        val height = ScreenUtil.getScreenHeight() * heightFraction / density
        // The image's original width and height are compared directly against the dp target.
        if (availableImage.original_width < width || availableImage.original_height < height) {
            return false
        }
        if (!availableImage.canShowFullBleed()) {
            return false
        }
        return abs(availableImage.aspectRatio() - width / height) <
            AppSettings.get().imageMaxFullBleedRatioDifference
    }

    fun isNativeAd(): Boolean = isType("native-ad")

    fun isNativeAdx(): Boolean = isType("native-adx")

    fun isAdWithWebView(): Boolean {
        // Also true when the item this one refers to is such an ad, checked recursively.
        return isMraidAd || isMraidAdx || isNativeAdx() ||
            refersTo?.isAdWithWebView() == true
    }

    // a 1x1 ad size marks a full bleed ad
    fun isMraidFullBleed(): Boolean {
        if (isType("mraid-adx")) {
            // Only the first DFP size is checked for mraid-adx items.
            val adSize = dfp_ad_sizes?.first()
            if (adSize != null && adSize.width == 1 && adSize.height == 1) {
                return true
            }
        }
        // An mraid-adx item that is not 1x1 ends here with false, because its type is not "mraid".
        if (!isType("mraid")) {
            return false
        }
        return size?.width == 1 && size?.height == 1
    }

    fun isType(type: String): Boolean = this.type == type

    val isPagebox: Boolean
        get() = isType("pagebox")

    val isSection: Boolean
        get() = isType("section")

    val isSectionCover: Boolean
        get() = isType("sectionCover")

    val isImage: Boolean
        get() = isType("image")

    val isVideo: Boolean
        get() = isType("video")

    val isAlbum: Boolean
        get() = isType("album")

    val isAudio: Boolean
        get() = isType("audio")

    val isSidebar: Boolean
        get() = isType("sidebar")

    val isGroup: Boolean
        get() = isType("group")

    val isActivityItem: Boolean
        get() = isType("activity")

    val isBriefingTopicCard: Boolean
        get() = isType("topic_card")

    /**
     * An item with any similar items counts as a round-up, whatever its type.
     */
    val isRoundUp: Boolean
        get() = similarItems?.isNotEmpty() == true

    val isDfpRedirect: Boolean
        get() = isType("dfp-redirect")

    val isMraidAdx: Boolean
        get() = isType("mraid-adx")

    val isMraidAd: Boolean
        get() = isType("mraid")

    val isCinemaLoop: Boolean
        get() = isType("promotedVideo")

    val isPromotedAction: Boolean
        get() = isType("promotedAction")

    val isRecommendedMagazines: Boolean
        get() = groupType == "recommendedMagazines"

    val isRecommendedTopics: Boolean
        get() = groupType == "recommendedTopics"

    val isFlipmagItem: Boolean
        get() = sourceMagazineURL != null

    val isFlipboardItem: Boolean
        get() = service?.let {
            // Case-insensitive, unlike isGoogleReaderItem, which matches the service and section
            // ids exactly.
            it.equals("flipboard", ignoreCase = true) || it.equals("googlereader", ignoreCase = true)
        } == true

    val isGoogleReaderItem: Boolean
        get() = service == "googlereader" &&
            (sectionID == "googlereader" || sectionID?.startsWith("auth/googlereader") == true)

    val isDiscoMod: Boolean
        get() = (FlipboardManager.instance.getStartScreen() == FlipboardManager.CarouselType.HOME_CAROUSEL) && isGroup &&
            groupRenderHints?.preferredLayoutStyle == "discoveryModule"

    val isStoryBoard: Boolean
        get() = (FlipboardManager.instance.getStartScreen() == FlipboardManager.CarouselType.HOME_CAROUSEL) &&
            groupRenderHints?.preferredLayoutStyle == "carousel"

    val isStoryboardSection: Boolean
        get() = isSection && section?.feedType == "bundle"

    val isSponsoredStoryboard: Boolean
        get() {
            // Looks at the referred item when there is one, otherwise at this item.
            val item = refersTo ?: this
            return item.dfpNativeCustomTemplateAd != null && item.isStoryboardSection
        }

    /**
     * Merges this item's usage map with every ancestor's through parentGroup. Parent entries are
     * put in afterwards, so on a duplicate key the ancestor wins: own {"a":1} with parent {"a":2}
     * gives {"a":2}.
     */
    fun findAdditionalUsage(): Map<String?, Any?> {
        val additionalUsage: MutableMap<String?, Any?> = LinkedHashMap()
        if (this.additionalUsage != null) {
            additionalUsage.putAll(this.additionalUsage!!)
        }
        parentGroup?.findAdditionalUsage()?.let { additionalUsage.putAll(it) }
        return additionalUsage
    }

    fun getArticlePartnerID(): String? {
        return article?.partnerID ?: partnerID
    }


    fun getPositionInFeed(): Int? {
        return positionInFeed
    }

    fun setPositionInFeed(positionInFeed: Int?) {
        this.positionInFeed = positionInFeed
    }

    private fun notifyCommentaryChanged() {
        // Iterates a snapshot, so pruning cleared references and observers that unregister during
        // their callback do not disturb the loop.
        val items = commentaryChangedObservers.toList()
        for (wo in items) {
            val o = wo.get()
            if (o == null) {
                commentaryChangedObservers.remove(wo)
            } else {
                o.onCommentaryChanged(this)
            }
        }
    }

    /**
     * A null activity is ignored, and the expiry is then left unchanged too.
     */
    fun setActivity(activity: CommentaryResult.Item?, activityExpires: Long) {
        if (activity != null) {
            FlipboardManager.instance.runOnMainOrPost {
                this@FeedItem.activityExpires = activityExpires
                // hasChanged must be computed against the old commentary before it is replaced, or
                // every call would compare the new value with itself.
                val hasChanged = this@FeedItem.commentary.hasChanged(activity)
                this@FeedItem.commentary = this@FeedItem.commentary.withActivity(activity)
                if (hasChanged) {
                    notifyCommentaryChanged()
                }
            }
        }
    }

    @JvmOverloads
    fun setNewCommentary(commentary: CommentaryResult.Item?, reset: Boolean = true) {
        if (commentary != null) {
            FlipboardManager.instance.runOnMainOrPost {
                if (this.commentary.commentary != null && commentary.commentary != null) {
                    if (reset) {
                        // keep the existing facepile when the new commentary brings none
                        if (commentary.commentary.none { it.isFacepile }) {
                            this.commentary.commentary.filter { it.isFacepile }.forEach {
                                commentary.commentary.add(it)
                            }
                        }
                        this.commentary = commentary
                    } else {
                        this.commentary.commentary.addAll(commentary.commentary)
                        // The page key copied over is chosen by the type of the first appended
                        // entry. An empty list maps to "" and updates no key.
                        when ((commentary.commentary.getOrNull(0)?.type) ?: "") {
                            "share" -> this.commentary.sharesPageKey = commentary.sharesPageKey
                            "like" -> this.commentary.likesPageKey = commentary.likesPageKey
                            "comment" -> this.commentary.commentsPageKey = commentary.commentsPageKey
                        }
                    }
                }
                notifyCommentaryChanged()
            }
        }
    }

    fun shouldFetchActivity(now: Long): Boolean {
        // activityExpires starts at 0, so the first check with any non-negative time asks for a
        // fetch.
        return activityExpires <= now
    }

    fun canFetchActivity(): Boolean {
        return ActivityUtil.activityTypes.contains(type) && canFetchCommentary
    }

    fun isAttributionAdd(): Boolean {
        return !isAttributionTweet && "status" == type
    }

    fun getGalleryCustomizations(): List<GalleryCustomizations>? {
        return customizer?.customizations?.itemRenderHints?.galleryLayout
    }

    fun getItemRenderHints(): CustomizationsRenderHints? {
        return customizer?.customizations?.itemRenderHints
    }

    val overlayCustomizations: List<OverlayCustomizations>?
        get() = getItemRenderHints()?.overlays

    val multiPageSpan: Int
        get() = customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1

    val isMultiPage: Boolean
        get() {
            val multipageSpan = customizer?.customizations?.itemRenderHints?.multipageSpan
            return multipageSpan != null && multipageSpan > 0
        }

    fun getImageCount(): Int {
        // Counts the main image unless it is missing or marked noCrop, then adds inline image
        // items whose image exists and is croppable. For example, a croppable main image and three
        // inline images, one of them noCrop, give 1 + 2 = 3.
        return availableImage.run { if (this == null || noCrop()) 0 else 1 } +
            (inlineItems?.filter { it.isImage && it.availableImage?.noCrop() == false }?.size ?: 0)
    }

    val authorSectionLink: FeedSectionLink? get() = getSectionLink("author")

    fun getCommunitySectionLink(): FeedSectionLink? = getSectionLink("community")

    val magazineSectionLink: FeedSectionLink? get() = getSectionLink("magazine")

    val detailSectionLink: FeedSectionLink? get() = getSectionLink("link")

    val moreStoriesSectionLink: FeedSectionLink? get() = getSectionLink("moreStories")

    val moreStoriesUserSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStoriesUser")

    fun getRelatedTopics(): List<FeedSectionLink> {
        return sectionLinks?.filter { it.isType("topic") } ?: emptyList()
    }

    fun getRelatedTopicTags(): List<String> {
        return getRelatedTopics().map { it.topicTag }
    }



    fun getHideCaptionInAttribution(): Boolean {
        return hideCaptionInAttribution
    }

    fun setHideCaptionInAttribution(hideCaptionInAttribution: Boolean) {
        this.hideCaptionInAttribution = hideCaptionInAttribution
    }







    val dfpMediaContent: MediaContent?
        get() = dfpUnifiedNativeAd?.mediaContent

    val isDfpCustomTemplateAd: Boolean
        get() = isNativeAdx() && dfpNativeCustomTemplateAd != null



    val flintAd: Ad?
        get() = adHolder?.ad

    val isRateMe: Boolean
        get() = isType("synthetic-rate-me")

    val isPost: Boolean
        get() = isType("post")

    /**
     * Returns the first referring item that is not a comment, or this item when there is none.
     */
    val primaryItem: FeedItem
        get() {
            referredByItems?.forEach { item ->
                if (!item.isComment) {
                    return item
                }
            }
            return this
        }

    /**
     * True exactly when some referring item is not a comment.
     */
    fun hasServiceItem(): Boolean = primaryItem !== this

    fun getReferUrl(): String? {
        return referUrl
    }

    fun setReferUrl(referUrl: String?) {
        this.referUrl = referUrl
    }







    fun getContentConfigService(): ConfigService? {
        return contentService?.let { FlipboardManager.instance.configService(it) }
    }



    val articleUrl: String?
        get() = article?.url

    val videoUrl: String?
        get() = videoSiteURL ?: sourceURL



    @delegate:Transient
    val strippedTitle: String? by lazy(FeedItemStrippedTitleClosure2(this))

    // computed once from the excerpt, which is dropped afterwards
    var strippedExcerptText: String? = null
        /**
         * Synchronized so that two threads cannot both strip the excerpt. The first read stores
         * the stripped text through the default setter and clears excerptText, so later reads
         * return the cached field. Assigning null later leaves nothing to recompute from.
         */
        @Synchronized get() {
            if (field == null) {
                excerptText?.let {
                    strippedExcerptText = stripInitialIndentsAndNewlines(WebUtils.stripHtml(it))
                    excerptText = null
                    return strippedExcerptText
                }
            }
            return field
        }

    /**
     * Keywords - Combination of words from the [strippedTitle], [items]
     * and [inlineItems].
     */
    val brandSafetyKeywords: Set<String>
        get() {
            // Splits the stripped title on whitespaceRegex, applies trailingPunctuationRegex to
            // each token and lowercases it, then adds the keywords of all sub-items and inline
            // items recursively.
            val keywords = mutableSetOf<String>()
            val stripedTitleKeywords = strippedTitle?.let { title ->
                BrandSafetyTargetingKeys.whitespaceRegex
                    .split(title, 0)
                    .map {
                        BrandSafetyTargetingKeys.trailingPunctuationRegex.replace(it, "")
                            .lowercase(Locale.getDefault())
                    }
            }
            keywords.addAll(stripedTitleKeywords ?: emptyList())
            items?.forEach { keywords.addAll(it.brandSafetyKeywords) }
            inlineItems?.forEach { keywords.addAll(it.brandSafetyKeywords) }

            // The words to drop are looked up by the device language, lowercased and removed by
            // exact match; an unknown language removes nothing.
            val bannedWords = ServiceConfig.get()
                .adBrandSafetyUselessWords[Locale.getDefault().language] ?: listOf()
            keywords.removeAll(bannedWords.map { it.lowercase(Locale.getDefault()) })

            return keywords
        }

    /**
     * Brand Safety Tags - Tags stored under the "brandSafety" usage key
     */
    val brandSafetyTags: Set<String>
        get() {
            val brandSafetyTags = mutableSetOf<String>()
            // The value is cast without a check; anything that is not an ArrayList contributes
            // nothing.
            brandSafetyTags.addAll(
                additionalUsage?.get("brandSafety") as? ArrayList<String> ?: listOf()
            )
            items?.forEach { brandSafetyTags.addAll(it.brandSafetyTags) }
            inlineItems?.forEach { brandSafetyTags.addAll(it.brandSafetyTags) }
            return brandSafetyTags
        }

    /**
     * Topics - Related topic tags of this item and its sub-items
     */
    val brandSafetyAdjacentTopics: Set<String>
        get() {
            val brandSafetyTopics = mutableSetOf<String>()
            brandSafetyTopics.addAll(getRelatedTopicTags())
            items?.forEach { brandSafetyTopics.addAll(it.brandSafetyAdjacentTopics) }
            inlineItems?.forEach { brandSafetyTopics.addAll(it.brandSafetyAdjacentTopics) }
            return brandSafetyTopics
        }

    fun getCanMute(): Boolean {
        return !sourceDomain.isNullOrBlank() &&
            !AppSettings.get().muteImmuneDomainList.contains(sourceDomain)
    }

    val maxDfpAdWidth: Int
        get() = dfp_ad_sizes?.map { it.width }?.maxOrNull() ?: 300

    val maxDfpAdHeight: Int
        get() = dfp_ad_sizes?.map { it.height }?.maxOrNull() ?: 250

    val minDfpAdWidth: Int
        get() = dfp_ad_sizes?.map { it.width }?.minOrNull() ?: 300

    val minDfpAdHeight: Int
        get() = dfp_ad_sizes?.map { it.height }?.minOrNull() ?: 250

    val adMetricValues: AdMetricValues?
        get() = metricValues ?: flintAd?.metric_values

    val sectionIdToReportWhenFlagged: String?
        get() {
            // Prefers the first reason link's remote id, then the item's section id.
            var sectionId = reason?.sectionLinks?.firstOrNull()?.remoteid
            if (sectionId == null) {
                sectionId = sectionID
            }
            // Items from this cover-stories section report their author's section instead. The
            // author link is taken from the primary item, or from this item when only this one has
            // section links.
            if ("auth/flipboard/coverstories" == sectionId) {
                var primaryItem = primaryItem
                if (primaryItem.sectionLinks.isNullOrEmpty() && !sectionLinks.isNullOrEmpty()) {
                    primaryItem = this
                }
                val authorSectionLink = primaryItem.authorSectionLink
                if (authorSectionLink != null && !authorSectionLink.remoteid.isNullOrEmpty()) {
                    sectionId = authorSectionLink.remoteid
                }
            }
            return sectionId
        }

    private fun getSectionLink(sectionLinkType: String): FeedSectionLink? {
        return sectionLinks?.firstOrNull { it.isType(sectionLinkType) }
    }

    private val isComment: Boolean
        get() = "comment" == type

    val optOutSectionLink: FeedSectionLink?
        get() = sectionLinks
            ?.firstOrNull {
                "subsection" == it.type && "feature" == it.linkType
            }

    /**
     * A video with a poster returns the poster's image even when that is null, with no fallback.
     * Otherwise albums try their sub-items first, then the search goes by size: medium across
     * inline, album art and image, then large, then small.
     */
    val imageUrl: String?
        get() = when {
            isVideo && posterImage != null -> posterImage?.image
            else -> {
                (if (isAlbum) items?.mapNotNull { it.imageUrl }?.firstOrNull() else null)
                    ?: inlineImage?.mediumURL
                    ?: albumArtImage?.mediumURL
                    ?: image?.mediumURL
                    ?: inlineImage?.largeURL
                    ?: albumArtImage?.largeURL
                    ?: image?.largeURL
                    ?: inlineImage?.smallURL
                    ?: albumArtImage?.smallURL
                    ?: image?.smallURL
            }
        }

    fun getCroppableImages(maxImagesToGet: Int): List<Image> {
        // This item's own image comes first, followed by the images of inline image items. noCrop
        // images are dropped before the count is applied.
        val allCrops = (listOf(this) + (inlineItems?.filter { it.isImage } ?: emptyList()))
            .mapNotNull { it.availableImage }
            .filter { !it.noCrop() }

        return allCrops.take(maxImagesToGet)
    }

    val inlineH264VideoItem: FeedItem?
        get() = inlineItems?.firstOrNull {
            // A width or height of -1 excludes the item.
            it.isVideo
                && it.h264URL != null
                && it.width > -1
                && it.height > -1
        }

    val customizerVideoUrl: String?
        get() = customizer?.url

    val topicSectionLink: FeedSectionLink?
        get() = getSectionLink("topic")

    fun interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    companion object {
        private const val CHARACTER_LENGTH_TO_STRIP_NEWLINES = 80
        const val CONTENT_QUALITY_HIGH = "high"

        val diffUtilItemCallback: DiffUtil.ItemCallback<FeedItem> by lazy(FeedItemCompanionDiffUtilItemCallbackClosure2)

        // replaces line breaks and tabs in the leading characters with spaces
        private fun stripInitialIndentsAndNewlines(input: String): String {
            // Only the first 80 characters are changed. In a 100-character excerpt, a newline at
            // index 90 stays. "\r\n" is replaced before "\n", so it becomes one space rather than
            // two, but a pair split at index 80 keeps its "\r".
            var stringToStrip = input
            var rest: String? = null
            if (input.length > CHARACTER_LENGTH_TO_STRIP_NEWLINES) {
                stringToStrip = input.substring(0, CHARACTER_LENGTH_TO_STRIP_NEWLINES)
                rest = input.substring(CHARACTER_LENGTH_TO_STRIP_NEWLINES, input.length)
            }
            stringToStrip = stringToStrip.replace("\r\n", " ")
                .replace("\n", " ").replace("\t", " ")
            return if (rest != null) stringToStrip + rest else stringToStrip
        }
    }

    constructor()

    constructor(type: String) {
        this.type = type
    }

    /**
     * Builds an author-style item from a section link. Of the image's six arguments, only
     * link.imageURL is given, as the second.
     */
    constructor(link: FeedSectionLink) {
        service = link.service
        authorUsername = link.username
        userid = link.userID
        authorDisplayName = link.title
        sourceURL = link.sourceURL
        authorImage = Image(null, link.imageURL, null, null, null, null)
    }

    val inlineH264OrYoutubeVideoItem: FeedItem?
        get() = inlineItems?.firstOrNull {
            // YouTube counts only when the source domain is exactly "youtube.com" and a source URL
            // is present.
            it.isVideo
                && (it.h264URL != null || "youtube.com" == it.sourceDomain && it.sourceURL != null)
                && it.width > -1
                && it.height > -1
        }
}
