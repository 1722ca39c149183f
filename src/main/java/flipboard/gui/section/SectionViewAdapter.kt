/*
 * Supplies the pages of a FlipView pager: each Group in groups becomes one page view, built by
 * getPageForGroup, which picks a page class from the group's page type and then creates one item
 * view per feed item through createItemView. instantiateItem gives the first page a header and, in
 * the home carousel, wraps it with a subsections bar; other pages get a toolbar. It then binds the
 * items and prepares the page on the FlipView. destroyItem returns detached toolbars to a shared
 * pool and reports the destroyed group. Item ids hidden by the current user are gathered from user
 * feed events and passed to pages built afterwards.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import app.community.FollowDiscoveryItem
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.gui.TextIntf as FLTextIntf
import flipboard.gui.section.Group.PageType
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ItemView
import flipboard.gui.section.item.ItemView2
import flipboard.gui.section.item.HeroItemView
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.AdTileView
import flipboard.gui.section.item.DiscoModStyle
import flipboard.gui.section.item.DiscoveryModuleHolder
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.FlaggedItemViewHolder
import flipboard.gui.section.item.MagazineRecommendationView
import flipboard.gui.section.item.MraidItemView as MraidAdItemView
import flipboard.gui.section.item.ModuleContainerView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PageboxPromoView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryBoardView
import flipboard.gui.section.item.StoryboardCoverItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.gui.section.item.VideoItemView2
import flipboard.gui.section.item.VideoItemView3
import flipboard.gui.section.item.CardItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2 as UserSession2
import flipboard.space.QuaraVanSubsectionsBar
import app.ads2.CrashReporter
import app.ads2.DebugLogger
import app.ads2.ShareUtils
import app.ads2.SocialHelper
import app.ads2.bindToActivity
import json.JsonUtil
import resources.R
import app.quaravan.QuaraVanView
import app.android.util.BottomSheetUtil
import app.android.util.ColorUtils
import app.android.util.ObjectPool
import java.util.LinkedHashSet

/**
 * Pager adapter whose page count and page identity come from groups. Pages are views that are
 * returned directly, or wrapped in a FrameLayout for the home carousel's first page. The listeners
 * and flags given here are not used at build time; they are forwarded to the page, its toolbar or
 * the subsections bar.
 */
internal class SectionViewAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: QuaraVanView.StateHolder?,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    private val onClickListener: OnClickListener,
    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
    private val onUpClickListener: OnClickListener,
    private val mastheadClickListener: OnClickListener,
    private val onHorizontalPageChange: () -> Unit,
    private val navFrom: String,
    private val hasToolbar: Boolean,
    private val followButtonEnabled: Boolean,
    private val launchedFromOtherApp: Boolean,
    private val sectionViewUsageTracker: SectionViewTracker?,
    private val inHomeCarousel: Boolean,
    private val sectionPageDestroyed: (Group) -> Unit
) : PagerAdapter() {
    /**
     * Pages built for the previous list are not rebuilt on the spot. The pager asks
     * getItemPosition whether each live page's group is still present.
     */
    var groups: List<Group> = emptyList()
        set(groups) {
            field = groups
            // Assigning a new list always triggers a pager refresh, even when the list equals the
            // old one.
            notifyDataSetChanged()
        }

    /**
     * Ids of items the user hid during this adapter's life. The set only grows. Insertion order is
     * kept by LinkedHashSet. A page reads it only when it is built, so an item hidden later is
     * shown as hidden once its page is instantiated again.
     */
    private val hiddenItemIds: MutableSet<String> = LinkedHashSet()

    /**
     * Init blocks and property initializers run in declaration order, so hiddenItemIds must stay
     * declared above this block: watchUserEvents adds to it from its subscription.
     */
    init {
        watchUserEvents()
    }

    /**
     * Holds toolbars taken off destroyed pages. The same pool is passed into updateToolbar
     * whenever a page's toolbar is set up in instantiateItem.
     */
    private val viewPool: ObjectPool = ObjectPool(6)

    /**
     * Per-item layout inputs passed into createItemView. hasOpaqueHeader is mutable because
     * createItemView sets it to true for activity items before building the child view with the
     * same flags object. That change also stays visible to the caller.
     */
    data class ItemViewFlags(
        val area: SectionPageTemplate.Area,
        val inverted: Boolean,
        var hasOpaqueHeader: Boolean,
        val positionInSection: Int,
        val itemsOnPage: Int,
        val positionInGroup: Int
    )

    /**
     * Subscribes to the current user's feed events, tied to the activity through bindToActivity.
     * Only ItemHiddenEvent with a non-null item id changes state; every other event is ignored.
     */
    private fun watchUserEvents() {
        FlipboardManager.instance.currentUser.feedEvents.observe().bindToActivity(activity).subscribe { event ->
            if (event is UserSession2.ItemHiddenEvent) {
                val itemHiddenEvent = event
                itemHiddenEvent.item.id?.let { hiddenItemIds.add(it) }
            }
        }
    }

    /**
     * The cast throws if the pager hands back something other than a ViewGroup. Every object
     * returned by instantiateItem is a FrameLayout or a SectionPageView, so it is expected to be
     * one.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as ViewGroup)
        // Only a bare SectionPageView goes through toolbar recycling and the destroyed callback.
        // The FrameLayout-wrapped first page of the home carousel is just removed from the
        // container.
        if (obj is SectionPageView) {
            val sectionPageView = obj
            val toolbar = sectionPageView.toolbar
            if (toolbar != null) {
                sectionPageView.removeView(toolbar)
                // A toolbar goes back to the pool only once it is detached. A toolbar still
                // attached elsewhere is reported to the crash reporter and dropped rather than
                // pooled, since a view cannot be added to a second parent.
                if (toolbar.parent == null) {
                    viewPool.release(toolbar)
                } else {
                    CrashReporter.recordException(IllegalStateException("Toolbar still had a parent"),
                            "Parent was a " + toolbar.parent?.javaClass)
                }
            }
            // Posting runs the callback on a later pass of the container's message queue, after
            // the pager has finished removing the page, rather than inside destroyItem.
            container.post{ sectionPageDestroyed.invoke(sectionPageView.group) }
        }
    }

    /**
     * One page per group; an empty list gives a pager with no pages.
     */
    override fun getCount(): Int {
        return groups.size
    }

    /**
     * Maps a live page back to its current index by looking up its group in groups with indexOf,
     * which uses equals. A page whose group has left the list returns POSITION_NONE, which makes
     * the pager destroy it after a groups change.
     */
    override fun getItemPosition(obj: Any): Int {
        // The page may be passed directly or wrapped as the first child of a ViewGroup.
        var pageView: SectionPageView? = null
        if (obj is SectionPageView) {
            pageView = obj
        } else {
            if (obj is ViewGroup) {
                val child = obj.getChildAt(0)
                if (child is SectionPageView) {
                    pageView = child
                }
            }
        }
        if (pageView != null) {
            val group = pageView.group
            val pageIndex = groups.indexOf(group)
            if (pageIndex >= 0) {
                return pageIndex
            }
        }
        return POSITION_NONE
    }

    /**
     * Builds the page for groups[position]. The steps are: set hideHeader on the group, build the
     * page, add a first-page header, choose either the subsections-bar wrapper or the toolbar,
     * then bind items and prepare the page. The returned view is the pager's key object, as
     * isViewFromObject compares by identity.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The cast throws if this adapter is attached to any container other than a FlipView.
        val flipView = container as FlipView
        val group = groups[position]
        val items = group.items
        // hideHeader must be set before getPageForGroup, which reads it into each item's
        // hasOpaqueHeader. The header is hidden when there is no toolbar, when every item has type
        // "mraid" (an empty page counts, since none on an empty list is true), or when any item is
        // a full-bleed MRAID. Example: items [mraid, post] with a toolbar and no full-bleed MRAID
        // keep the header.
        group.hideHeader = !hasToolbar || items.none{ it.type != "mraid" } || items.any{ t -> t.isMraidFullBleed() }
        // A FAVORITE_COVER page passes true as getPageForGroup's isClubFeed. createItemView in
        // turn receives it as isHomeCarouselFirstItem.
        val isHomeIcon = group.pageType == PageType.FAVORITE_COVER
        val sectionPageView = getPageForGroup(activity, section, parentSection, group, isHomeIcon,
            hiddenItemIds, onClickListener, onHorizontalPageChange, sectionViewUsageTracker, navFrom)
        // Header and subsection decisions use the parent section when there is one, otherwise this
        // section.
        val e1 = parentSection ?: section
        // Only the first page gets a header, and only the first matching kind: topic feed, then
        // private profile, then community. Other sections get none.
        if (position == 0) {
            if (e1.isTopicFeed) {
                sectionPageView.applyCoverHeader()
            } else if (e1.hasPrivateProfile()) {
                sectionPageView.applyProfileHeader()
            } else if (e1.isCommunity()) {
                sectionPageView.applyCommunityHeader()
            }
        }
        // The subsections bar is built only for the first page while the adapter is inside the
        // home carousel. Every other page takes the toolbar path.
        val hasSubsectionsBar = inHomeCarousel && position == 0
        val view: View
        if (hasSubsectionsBar) {
            val quaraVanSubsectionsBar = QuaraVanSubsectionsBar(activity)
            // The bar's header view is visible only when the header section reports
            // containsRemoteItem.
            quaraVanSubsectionsBar.setHeaderViewVisible(e1.containsRemoteItem())

            // Layout built below: a FrameLayout root holding a vertical LinearLayout, with the bar
            // on top at its own height and the page filling the rest; a SectionItemView is stacked
            // on the root last.
            val quaraVanScrollingRootView = FrameLayout(activity)
            view = quaraVanScrollingRootView

            val scrollContainer = LinearLayout(activity)
            val topPadding = scrollContainer.resources.getDimensionPixelSize(R.dimen.subsections_bar_top_padding)
            scrollContainer.setPadding(0, topPadding, 0, 0)
            scrollContainer.orientation = LinearLayout.VERTICAL

            // Set up header view
            if (subsections != null) {
                quaraVanSubsectionsBar.setShowUnderline(false)
                quaraVanSubsectionsBar.bindSubsections(
                    subsections,
                    section.remoteId,
                    subsectionsBarState,
                    { link -> onSubsectionSelected?.invoke(link) }
                )
            }

            scrollContainer.addView(
                quaraVanSubsectionsBar,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )

            // Height 0 with weight 1 gives the page all the vertical space left below the bar.
            scrollContainer.addView(
                sectionPageView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    /* height= */ 0,
                    /* weight= */ 1F
                )
            )
            quaraVanScrollingRootView.addView(scrollContainer)

            // Added after scrollContainer, so it sits above the scrolling content in the
            // FrameLayout's drawing order.
            val statusBarHeightView = SectionItemView(activity)
            statusBarHeightView.bind(section, group.template.allowOverlayLogo)
            quaraVanScrollingRootView.addView(statusBarHeightView)
        } else {
            // A magazine's first page that is still LOADING gets no toolbar update here. All other
            // non-wrapped pages get the toolbar with the shared viewPool and the subsection
            // arguments.
            val skipToolbarUpdate = e1.isMagazine() && position == 0 && group.pageType == PageType.LOADING
            if (!skipToolbarUpdate) {
                sectionPageView.updateToolbar(mastheadClickListener, onMenuItemClickListener,
                    onUpClickListener, launchedFromOtherApp, followButtonEnabled, viewPool,
                    subsections, subsectionsBarState, onSubsectionSelected)
            }

            view = sectionPageView
        }

        // Items are bound only after the page is in its final wrapper or has its toolbar.
        // preparePage is told false for the wrapped carousel page and true otherwise.
        sectionPageView.bindItems()
        flipView.preparePage(view, !hasSubsectionsBar)
        return view
    }

    /**
     * instantiateItem returns the view itself as the key object, so identity comparison is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * Accessor pair over groups; the setter goes through the property setter, so it also refreshes
     * the pager.
     */
    fun getGroupsList(): List<Group> {
        return groups
    }

    fun setGroupsList(groups: List<Group>) {
        this.groups = groups
    }

    companion object {
        /**
         * Builds one page for a group, without attaching it anywhere. Loading and no-content
         * groups get a LoadingSectionPage, ad groups an AdPage with one ad view. All others get a
         * SectionPageView whose page-wide flags (image, video, full bleed, inverted, header
         * background) are set from its items, with one view holder per item added in item order.
         * Also used without an adapter instance, so all inputs come through parameters.
         */
        fun getPageForGroup(activity: FlipboardActivity,
                            section: Section,
                            parentSection: Section?,
                            group: Group,
                            isClubFeed: Boolean,
                            hiddenItemSet: Set<String>,
                            onClickListener: OnClickListener,
                            onHorizontalPageChange: () -> Unit,
                            sectionViewUsageTracker: SectionViewTracker?,
                            navFrom: String
        ): SectionPageView {
            // Must run on the UI thread, since it creates and configures views;
            // ShareUtils.checkUiThread is called before any work.
            ShareUtils.checkUiThread("SectionViewAdapter.getPageForGroup")
            if (group.pageType == PageType.NO_CONTENT) {
                // NO_CONTENT reuses the loading page with its loading indicator hidden; LOADING
                // keeps it shown.
                return LoadingSectionPage(activity, section, parentSection, navFrom).apply{ hideLoading() }
            } else if (group.pageType == PageType.LOADING) {
                return LoadingSectionPage(activity, section, parentSection, navFrom)
            }

            // A group that carries an ad ignores its items entirely. The page holds exactly one
            // AdItemView, bound to the ad holder, and is always full bleed.
            val adHolder = group.ad
            if (adHolder != null) {
                val ad = adHolder.ad
                val adPage = AdPage(activity, group, section, parentSection, navFrom, ad)
                val adItemView = View.inflate(activity, R.layout.section_item_ad, /* root= */ null) as AdItemView
                adItemView.bindAd(section, adHolder)
                adItemView.setVideoInfo(adPage.ad)
                adPage.addItemViewHolder(adItemView)
                adPage.setFullBleed(true)
                return adPage
            }

            val groupPage = SectionPageView(activity, group, section, parentSection, sectionViewUsageTracker, navFrom)
            val items = group.items

            val useTabletLayoutForImage: Boolean
            // Page kind is decided by the first check that every item matches, tried as image,
            // video, section, then audio. An empty item list counts as an image page, because all
            // is true on an empty list. Mixed pages set none of these flags.
            if (items.all{ item -> item.type == "image" }) {
                groupPage.setImagePage(true)
                useTabletLayoutForImage = FlipboardManager.instance.isTabletDevice()
            } else {
                if (items.all{ item -> item.type == "video" }) {
                    groupPage.setVideoPage(true)
                } else if (items.all{ item -> item.type == "section" }) {
                    groupPage.setSectionTilePage(true)
                } else if (items.all { item -> item.type == "audio" }) {
                    groupPage.setAudioPage(true)
                }
                useTabletLayoutForImage = false
            }

            // Only an all-image page on a tablet starts with an inverted background. The same
            // value goes into every item's ItemViewFlags.inverted, though later item checks may
            // still invert the page itself.
            val invertedBackground = useTabletLayoutForImage
            groupPage.setInvertedBackground(invertedBackground)

            // Lets only the first item that has an H.264 URL autoplay. Example: items [plain post,
            // video A, video B], both videos with H.264 URLs: A gets autoplay and clears this
            // flag, so B does not.
            var preferFullWidthVideo = true
            val orientation = FlipboardManager.instance.getAppResources().configuration.orientation
            val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT

            // Items and template areas are matched by index, so the template must have at least as
            // many areas for the current orientation as the group has items, or getAreas(...)[i]
            // throws.
            for (i in 0 until group.items.size) {
                val oldItem = group.items[i]
                var item = oldItem
                var itemType: String? = oldItem.type
                // An item without a type is reported, then replaced by the first item that refers
                // to it when one exists, and laid out as a status item.
                if (itemType == null) {
                    CrashReporter.recordException(IllegalStateException("Unknown item in group"), JsonUtil.toJson(item))
                    if (DebugLogger.mainLogger.isEnabled) {
                        Log.i(DebugLogger.tag, "Not sure what kind of item " + item + " is!")
                    }
                    item = item.referredByItems?.firstOrNull() ?: item
                    itemType = "status"
                }

                val tempItemType = itemType

                val area = group.template.getAreas(isPortrait)[i]
                val fullBleed = if (isPortrait) area.fullBleedPortrait else area.fullBleedLandscape
                // Here only a franchise header blocks full bleed. createItemView also counts
                // group.hideHeader through hasOpaqueHeader.
                val fullBleedNoHeader = fullBleed && group.franchiseMeta == null
                val hasDescription = !item.strippedExcerptText.isNullOrEmpty()
                val hasTitle = !item.title.isNullOrEmpty()
                val inflater = LayoutInflater.from(activity)

                var itemView: ItemView? = null
                // Pagebox items skip createItemView. The view comes from the group's pagebox hint
                // type. A hint type that matches none of the branches leaves itemView null, so
                // nothing is added for that item.
                if (itemType == "pagebox") {
                    val sidebarGroup = group.pagebox
                            ?: throw IllegalStateException("Missing pagebox in pagebox group")
                    val pageboxHints = sidebarGroup.pageboxHints
                    val tablet = FlipboardManager.instance.isNotPhone()

                    val promoTypes = listOf(
                        "pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends",
                        "pageboxCompleteProfile")

                    val itemHintType = pageboxHints.type

                    if (itemHintType == "pageboxList") {
                        itemView = View.inflate(activity, R.layout.pagebox_list_view, /* root= */ null) as PageboxList
                        // A pagebox list page is full bleed only on non-phone devices; a carousel
                        // is always full bleed. Of these views, only the carousel is bound here.
                        groupPage.setFullBleed(tablet)
                    } else if (itemHintType == "pageboxGrid") {
                        itemView = View.inflate(activity, R.layout.pagebox_grid_view, /* root= */ null) as PageboxGrid
                    } else if (promoTypes.contains(itemHintType)) {
                        itemView = PageboxPromoView(activity)
                    } else if (itemHintType == "pageboxCarousel") {
                        val pageboxView = View.inflate(activity, R.layout.pagebox_carousel_view, /* root= */ null) as PageboxPaginatedCarousel
                        groupPage.setFullBleed(true)
                        pageboxView.bind(parentSection, section, null)
                        itemView = pageboxView
                    }
                } else {
                    // One-based display number used by numbered sections. Example: a group whose
                    // firstItemDisplayNumber is 5 gives its third item (i = 2) the number 7.
                    val positionInSection = group.firstItemDisplayNumber + i
                    val hasOpaqueHeader = group.franchiseMeta != null || group.hideHeader
                    val itemViewFlags = ItemViewFlags(area, invertedBackground, hasOpaqueHeader,
                        positionInSection, group.template.numberOfItems, i)
                    // The video checked for autoplay is the item itself when it is a video, a
                    // post's inline H.264 video, or the inline video of the item a native ad
                    // refers to. Anything else counts as having none.
                    val itemWithVideo = if (item.isVideo) item else { if (item.isPost) item.inlineH264VideoItem else { if (item.isNativeAd()) item.refersTo?.inlineH264VideoItem else null } }
                    val isHomeCarouselAutoPlayVideo = itemWithVideo?.h264URL != null && preferFullWidthVideo
                    if (isHomeCarouselAutoPlayVideo) {
                        preferFullWidthVideo = false
                    }
                    // The isClubFeed flag is passed as createItemView's isHomeCarouselFirstItem.
                    // Membership in hiddenItemSet makes createItemView return the hidden
                    // placeholder.
                    itemView = createItemView(inflater, groupPage, section, group, item,
                        isClubFeed, itemViewFlags, isHomeCarouselAutoPlayVideo,
                        hiddenItemSet.contains(item.id), onClickListener, onHorizontalPageChange,
                        /* hide only */ false, sectionViewUsageTracker)

                    val tablet = FlipboardManager.instance.isNotPhone()
                    // Page-level layout from this item, first matching rule only. These run for
                    // every item in order, so several items on one page can each set the page's
                    // full bleed, margin or background flags.
                    if (item.captionItem != null || item.isStoryboardSection) {
                        groupPage.setFullBleed(false)
                    } else if (tempItemType == "image"
                            || tempItemType == "post" && !hasDescription && !hasTitle && item.availableImage != null) {
                        if (!FlipboardManager.instance.isTabletDevice()
                                && ImageItemViewPhone.canFullBleed(item,
                                        area.getWidth(isPortrait), area.getHeight(isPortrait)) && fullBleedNoHeader) {
                            groupPage.setFullBleed(true)
                        }
                    } else if (tempItemType == "post" || tempItemType == "promotedAction") {
                        if (!section.meta.numbered) {
                            // A post with 12 or more images on a single-area template is treated
                            // as a gallery and never makes the page full bleed. Numbered sections
                            // never make post pages full bleed.
                            val isGalleryPost = item.getImageCount() >= 12 && group.template.areas.size == 1
                            val hasCaptionItem = item.captionItem != null
                            if (!isGalleryPost && fullBleedNoHeader &&
                                    item.canShowFullBleedImage(
                                            area.getWidth(isPortrait), area.getHeight(isPortrait)) &&
                                    !hasCaptionItem) {
                                groupPage.setFullBleed(true)
                            }
                        }
                    } else if (item.isAlbum) {
                        val itemAlbum = item.items
                        // Only a non-empty album that is the sole item on the page gets full
                        // margins.
                        if (!itemAlbum.isNullOrEmpty() && i == 0 && group.items.size == 1) {
                            groupPage.setFullMargin(true)
                        }
                    } else if (tempItemType == "audio") {
                        if (!FlipboardManager.instance.isTabletDevice() && fullBleedNoHeader) {
                            groupPage.setFullBleed(true)
                        }
                    } else if (tempItemType == "section") {
                        // Here tablet means isNotPhone. A section-link page is full bleed only
                        // there and only without a franchise header, and is explicitly set to not
                        // full bleed otherwise.
                        groupPage.setFullBleed(tablet && fullBleedNoHeader)
                    } else if (tempItemType != "sectionCover" && !item.isMraidFullBleed()) {
                        if (item.isVideoAd()) {
                            if (group.template.numberOfItems == 1) {
                                // A video ad alone on its template colors the page header with the
                                // item's background color.
                                groupPage.setHeaderBackground(ColorUtils.parseHexColor(item.backgroundColor))
                            }
                        } else if (item.isStoryBoard) {
                            groupPage.setAlwaysHideSeperator(true)
                        } else if (item.isMraidAd) {
                            // An MRAID ad alone on the page takes the whole page with an inverted
                            // background. When it shares the page, it only marks its own view as
                            // having a light background, if that view is an MraidItemView.
                            if (itemViewFlags.itemsOnPage == 1) {
                                groupPage.setFullBleed(true)
                                groupPage.setInvertedBackground(true)
                            } else {
                                val mraidItem = itemView as? MraidAdItemView
                                mraidItem?.isLightBackground = true
                            }
                        }
                    } else {
                        // Section covers and full-bleed MRAID items make the page inverted, drop
                        // the title, and go full bleed unless a franchise header is present.
                        groupPage.setInvertedBackground(true)
                        groupPage.setFullBleed(fullBleedNoHeader)
                        groupPage.hideTitle()
                    }
                }

                if (itemView != null) {
                    var viewHolder: ItemView = itemView
                    // An item the section reports as hidden is replaced by a placeholder holder,
                    // and the created view is not used.
                    if (section.isItemHidden(item)) {
                        viewHolder = FlaggedItemViewHolder(activity,
                                groupPage, R.layout.hidden_item_view)
                    }
                    viewHolder.view.setOnClickListener(onClickListener)

                    val view = viewHolder.view

                    // The action listener expects the view's tag to be a FeedItem and fails the
                    // cast otherwise. It opens the author view with the author link's title as
                    // source, else the topic link's title, else null.
                    viewHolder.setActionClickListener(0, OnClickListener {
                        val feedItem = view.tag as FeedItem
                        var sourceDomain: String? = null
                        val authorSectionLink = feedItem.authorSectionLink

                        if (authorSectionLink != null) {
                            sourceDomain = authorSectionLink.title
                        } else {
                            val topicSectionLink = feedItem.topicSectionLink
                            if (topicSectionLink != null) {
                                sourceDomain = topicSectionLink.title
                            }
                        }

                        SocialHelper.viewAuthor(
                                activity,
                                view,
                                section,
                                feedItem,
                                "layout",
                                sourceDomain)
                    })
                    // Holders are added in item order, matching the template areas used above.
                    groupPage.addItemViewHolder(viewHolder)
                }
            }
            return groupPage
        }

        /**
         * Returns the view holder for one feed item, never null. The first matching branch wins:
         * hidden items, storyboards, combined round-ups, then one branch per item kind. An
         * unmatched item, or a branch that yields nothing, ends as a hidden-item placeholder. The
         * function calls itself with hideOnly set to true for combined round-ups and for the item
         * an activity item refers to. Either way the nested call cannot reach the round-up branch
         * again.
         */
        fun createItemView(inflater: LayoutInflater,
                           parent: ViewGroup?,
                           section: Section,
                           group: Group?,
                           item: FeedItem,
                           isHomeCarouselFirstItem: Boolean,
                           itemViewFlags: ItemViewFlags,
                           canAutoPlayVideo: Boolean,
                           hidden: Boolean,
                           onClickListener: OnClickListener,
                           onHorizontalPageChange: () -> Unit = {},
                           hideOnly: Boolean,
                           sectionViewUsageTracker: SectionViewTracker?
        ): ItemView {
            val orientation = FlipboardManager.instance.getAppResources().configuration.orientation
            val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
            val fullBleed = if (isPortrait) itemViewFlags.area.fullBleedPortrait else itemViewFlags.area.fullBleedLandscape
            val fullBleedNoHeader = fullBleed && !itemViewFlags.hasOpaqueHeader
            val dpi = BottomSheetUtil.getScreenWidth()
            val height = BottomSheetUtil.getScreenHeight()
            // Wide test for audio and section links. Example: a width product of 1000 and a height
            // product of 600 give a ratio of about 1.67, above 1.25, so the wide layout is used;
            // 900 by 800 gives 1.125 and the regular one.
            val widthInches = dpi * itemViewFlags.area.getWidth(isPortrait)
            val heightInches = height * itemViewFlags.area.getHeight(isPortrait)
            val aspectRatio = widthInches / heightInches
            val wideItem = aspectRatio > 1.25
            var result: ItemView? = null
            // A hidden item always becomes the placeholder with its "you hid this content" text,
            // whatever its type.
            if (hidden) {
                result = FlaggedItemViewHolder(inflater.context, parent, R.layout.hidden_item_view)
                val hiddenItemView = result.view.findViewById<View>(R.id.hidden_item_text) as FLTextIntf
                hiddenItemView.setText(inflater.context.resources.getString(R.string.you_hid_this_content))
            } else if (item.isStoryBoard) {
                val storyBoardView = StoryBoardView(inflater.context)
                storyBoardView.sectionViewUsageTracker = sectionViewUsageTracker
                storyBoardView.setViewFlags(itemViewFlags)
                storyBoardView.setStoryBoardListeners(onClickListener, onHorizontalPageChange)
                result = storyBoardView
            } else {
                val isCombineUpEnabled = FlipboardManager.instance.isNotPhone()
                // A round-up alone in its group is shown inside a ModuleContainerView on non-phone
                // devices. This does not apply to nested calls or to the home carousel's first
                // item. Example: on a tablet, a round-up as the only item of an ordinary page is
                // wrapped.
                val shouldCombineUp = isCombineUpEnabled && (group?.items?.size == 1)
                        && !hideOnly && item.isRoundUp && !isHomeCarouselFirstItem
                if (shouldCombineUp) {
                    val moduleContainerView = ModuleContainerView(inflater.context)
                    moduleContainerView.sectionViewUsageTracker = sectionViewUsageTracker
                    moduleContainerView.setTag(item)
                    // The child is built with hideOnly true, so it cannot be wrapped again.
                    // Autoplay and hiding are turned off for it, and it is bound right away with a
                    // null first argument.
                    val itemView = createItemView(
                        inflater,
                        moduleContainerView,
                        section,
                        group,
                        item,
                        isHomeCarouselFirstItem,
                        itemViewFlags,
                        /* can auto play video */ false,
                        /* hidden */ false,
                        onClickListener,
                        onHorizontalPageChange,
                        /* hide only */ true,
                        sectionViewUsageTracker
                    )
                    result = moduleContainerView
                    moduleContainerView.setChildView(itemView)
                    itemView.bind(null, section, item)
                } else {
                    if (item.isStatus) {
                        result = inflater.inflate(R.layout.status_item_view, parent, /* addToRoot */ false) as StatusItemView
                    } else if (item.isVideo && group?.template == SectionPageTemplates.partyOfThreeTemplate) {
                        // NOTE: This branch must come *before* the other video branches
                        val videoItemView = VideoItemView3(inflater.context)
                        videoItemView.view.tag = item
                        result = videoItemView

                    } else if (item.isVideo && item.videoService != "youtube" && item.customizerVideoUrl != null) {
                        // Non-YouTube videos with a customizer URL take this view before the plain
                        // H.264 branch, so a video with both uses this one.
                        result = VideoItemView2(inflater.context)
                    } else if (item.isVideo && item.h264URL != null) {
                        val videoItemView = VideoItemView(inflater.context)
                        videoItemView.sectionViewUsageTracker = sectionViewUsageTracker
                        // Autoplay is granted only when the caller allows it, which in
                        // getPageForGroup means the first H.264 video of the page.
                        videoItemView.allowAutoPlay = canAutoPlayVideo
                        videoItemView.tag = item
                        result = videoItemView
                    } else if (item.isImage) {
                        if (FlipboardManager.instance.isTabletDevice()) {
                            val view = inflater.inflate(R.layout.image_item_view_tablet, parent, /* addToRoot */ false) as ImageItemViewTablet
                            view.findViewById<View>(R.id.image_view).tag = item
                            result = view
                        } else {
                            val view = inflater.inflate(R.layout.image_item_view_phone, parent, /* addToRoot */ false) as ImageItemViewPhone
                            view.setInverted(itemViewFlags.inverted)
                            // On phones the image view is full bleed only when it accepts the
                            // area's size and neither a franchise header nor a hidden header is
                            // opaque.
                            view.setIsFullBleed(ImageItemViewPhone.canFullBleed(item,
                                    itemViewFlags.area.getWidth(isPortrait), itemViewFlags.area.getHeight(isPortrait)) && fullBleedNoHeader)
                            result = view
                        }
                    } else if (item.isSponsoredStoryboard) {
                        // Sponsored storyboards are shown only on non-phone devices with the
                        // backup template. Otherwise result stays null and the item becomes the
                        // placeholder at the end.
                        if (FlipboardManager.instance.isNotPhone() &&
                                group?.template == SectionPageTemplates.backupTemplate) {
                            val storyboardItemView = StoryboardItemView(inflater.context)
                            storyboardItemView.view.tag = item.refersTo ?: item
                            result = storyboardItemView
                        } else {
                            result = null
                        }
                    } else if (item.isStoryboardSection) {
                        if (FlipboardManager.instance.isNotPhone() &&
                                (isHomeCarouselFirstItem || group?.template == SectionPageTemplates.homeFeedCoverSideBySideTemplate)) {
                            // In the home carousel's first item or the side-by-side cover template
                            // on non-phone devices, the storyboard section in slot 0 gets the hero
                            // view and later slots get cover pieces. Everywhere else it is shown
                            // as a storyboard article.
                            if (itemViewFlags.positionInGroup == 0) {
                                // HERO section cover
                                val heroItemView = HeroItemView(inflater.context)
                                heroItemView.homeCarouselCover = group?.pageType == PageType.FAVORITE_COVER
                                heroItemView.view.tag = item
                                result = heroItemView
                            } else {
                                val heroCoverPiece = StoryboardCoverItemView(inflater.context)
                                heroCoverPiece.view.tag = item
                                result = heroCoverPiece
                            }
                        } else {
                            // Storyboard article
                            val storyboardItemView = StoryboardItemView(inflater.context)
                            storyboardItemView.view.tag = item
                            result = storyboardItemView
                        }
                    } else if (item.isDiscoMod) {
                        // Grid style needs an internal build, a single-item template and at least
                        // 4 sub-items. Example: 5 sub-items on a one-item template in an internal
                        // build give GRID; 3 sub-items, or any other build, give CAROUSEL. The
                        // chosen style is written back onto the item.
                        val forceGrid = if (group?.template?.numberOfItems == 1) {
                            val itemList = item.items
                            val hasEnoughItems = itemList != null && itemList.size >= 4
                            hasEnoughItems
                        } else false

                        item.discoModStyle = if (FlipboardManager.instance.isInternalBuild() && forceGrid) {
                            DiscoModStyle.GRID
                        } else {
                            DiscoModStyle.CAROUSEL
                        }

                        result = DiscoveryModuleHolder(
                            inflater.context,
                            parent,
                            sectionViewUsageTracker,
                            group?.template,
                            item.discoModStyle
                        )
                    } else if (item.isPost || item.isVideo || item.isPromotedAction) {
                        // Posts, videos not caught above, and promoted actions become cards on
                        // non-phone devices for the side-by-side cover template or the carousel's
                        // first item. In numbered sections they become enumerated views showing
                        // positionInSection. Otherwise they become the regular post views.
                        if (FlipboardManager.instance.isNotPhone() &&
                                group?.template == SectionPageTemplates.homeFeedCoverSideBySideTemplate) {
                            val cardItemView = CardItemView(inflater.context)
                            cardItemView.allowAutoPlay = canAutoPlayVideo
                            cardItemView.homeCarouselCover = group?.pageType == PageType.FAVORITE_COVER
                            cardItemView.view.tag = item
                            result = cardItemView
                        } else if (FlipboardManager.instance.isNotPhone() && group != null && isHomeCarouselFirstItem) {
                            val cardItemView = CardItemView(inflater.context)
                            cardItemView.allowAutoPlay = canAutoPlayVideo
                            cardItemView.homeCarouselCover = group.pageType == PageType.FAVORITE_COVER
                            cardItemView.view.tag = item
                            result = cardItemView
                        } else if (section.meta.numbered) {
                            val enumeratedView = inflater.inflate(R.layout.post_item_enumerated_view, parent, /* addToRoot */ false) as PostItemEnumeratedView
                            enumeratedView.setNumber(itemViewFlags.positionInSection)
                            enumeratedView.view.tag = item
                            result = enumeratedView
                        } else {
                            // The first item of a community section is never full bleed.
                            val isCommunity = section.isCommunity() && itemViewFlags.positionInSection == 1

                            val mustFullBleed = fullBleedNoHeader &&
                                item.canShowFullBleedImage(itemViewFlags.area.getWidth(isPortrait),
                                    itemViewFlags.area.getHeight(isPortrait)) && !isCommunity

                            if (FlipboardManager.instance.isNotPhone()) {
                                val view = ItemView2(inflater.context)
                                view.allowAutoPlay = canAutoPlayVideo
                                val isGalleryItem = item.getImageCount() >= 12 && itemViewFlags.itemsOnPage == 1
                                // Allowed full bleed only for an area at the top edge spanning the
                                // full width, on pages with one item or with three or more.
                                // Example: a full-width top area on a two-item page cannot full
                                // bleed.
                                view.canFullBleed = (itemViewFlags.area.getY(isPortrait) == 0f
                                        && itemViewFlags.area.getWidth(isPortrait) == 1.0f && !isCommunity
                                        && (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3))
                                // A gallery (12 or more images alone on the page) is never forced
                                // full bleed. canShowTopicTag holds only for single-item pages.
                                if (!isGalleryItem && mustFullBleed) {
                                    view.mustFullBleed = true
                                }
                                view.isGalleryPost = isGalleryItem
                                view.canShowTopicTag = itemViewFlags.itemsOnPage <= 1
                                result = view
                            } else {
                                val postItemView = FeedItemView(inflater.context)
                                postItemView.mustFullBleed = mustFullBleed
                                postItemView.setOneUp(itemViewFlags.itemsOnPage == 1)
                                result = postItemView
                            }
                            result.view.tag = item
                        }
                    } else if (item.isAlbum) {
                        // An album with no sub-items leaves result null and becomes the
                        // placeholder.
                        if (!item.items.isNullOrEmpty()) {
                            val albumItemView = inflater.inflate(R.layout.album_item_view, parent, /* addToRoot */ false) as AlbumItemView
                            albumItemView.findViewById<View>(R.id.image_view).tag = item
                            result = albumItemView
                        }
                    } else if (item.isAudio) {
                        val audioView: AudioView = if (wideItem) {
                            inflater.inflate(R.layout.audio_wide_item_view, parent, /* addToRoot */ false) as AudioView
                        } else {
                            inflater.inflate(R.layout.audio_item_view, parent, /* addToRoot */ false) as AudioView
                        }
                        audioView.configure(true, fullBleedNoHeader)
                        audioView.tag = item
                        result = audioView
                    } else if (item.isType("list")) {
                        val listItemView = inflater.inflate(R.layout.list_item, parent, /* addToRoot */ false) as ListItemView
                        result = listItemView
                    } else if (item.isSection) {
                        val sectionLinkItemView = if (wideItem) {
                            inflater.inflate(R.layout.section_link_wide_item_view, parent, /* addToRoot */ false) as SectionLinkItemView
                        } else {
                            inflater.inflate(R.layout.section_link_item_view, parent, /* addToRoot */ false) as SectionLinkItemView
                        }
                        sectionLinkItemView.setIsFullBleed(fullBleedNoHeader)
                        sectionLinkItemView.view.tag = item
                        result = sectionLinkItemView
                    } else if (item.isSectionCover) {
                        val sectionCover = inflater.inflate(R.layout.section_cover, parent, /* addToRoot */ false) as SectionCover
                        sectionCover.view.tag = item
                        result = sectionCover
                    } else if (item.isActivityItem) {
                        val activityItemView = inflater.inflate(R.layout.activity_item_view, parent, /* addToRoot */ false) as ActivityItemView
                        // Set before the nested call so the child built with these same flags sees
                        // an opaque header. The change also persists in the caller's flags object.
                        itemViewFlags.hasOpaqueHeader = true
                        result = activityItemView
                        // The referred item must be present; the !! throws when an activity item
                        // refers to nothing. Both the wrapper and the child are tagged with that
                        // referred item.
                        val childViewHolder: ItemView = createItemView(
                                inflater,
                                activityItemView,
                                section,
                                group,
                                item.refersTo!!,
                                isHomeCarouselFirstItem,
                                itemViewFlags,
                                /* can auto play video */ false,
                                /* hidden */ false,
                                onClickListener,
                                onHorizontalPageChange,
                                /* hide only */ true,
                                sectionViewUsageTracker)
                        activityItemView.setChildView(childViewHolder)
                        activityItemView.view.tag = item.refersTo
                        childViewHolder.view.tag = item.refersTo
                    } else if (item.isNativeAd() && item.flintAd?.sub_type != "magazine") {
                        // Native ads of the "magazine" sub type skip this branch and are matched
                        // by the later checks.
                        result = NativeAdItemView(inflater.context, item.dfpUnifiedNativeAd != null)
                    } else if (item.isMraidAd) {
                        // MRAID views come already built from the item's ad holder and must be
                        // present, or the !! throws. A view can have only one parent, so it is
                        // removed from any previous one before reuse. The ADX tile branch below
                        // does the same.
                        val view = item.adHolder?.view!! as MraidAdItemView
                        result = view
                        val parent = view.view.parent
                        if (parent is ViewGroup) {
                            parent.removeView(view.view)
                        }
                    } else if (item.isMraidAdx) {
                        val view = item.adHolder?.view!! as AdTileView
                        view.setFlipping(/* flipping */ true)
                        result = view
                        val parent = view.view.parent
                        if (parent is ViewGroup) {
                            parent.removeView(view.view)
                        }
                    } else if (item.isRateMe) {
                        result = inflater.inflate(R.layout.rate_me_item_view, parent, /* addToRoot */ false) as RateMeItemView
                    } else if (item.isVideoAd()) {
                        val videoAdItemView = inflater.inflate(R.layout.video_ad_item_view, parent, /* addToRoot */ false) as VideoAdItemView
                        result = videoAdItemView
                        // A video ad sharing the page with other items is blended.
                        if (itemViewFlags.itemsOnPage > 1) {
                            videoAdItemView.setBlend(true)
                        }
                    } else if (item.groupType == "recommendedTopics") {
                        // When no parent is given, a new FrameLayout is passed to
                        // FollowDiscoveryItem in its place.
                        val followItem = FollowDiscoveryItem(inflater.context, parent ?: FrameLayout(inflater.context))
                        followItem.setListener(sectionViewUsageTracker)
                        result = followItem
                    } else if (item.groupType == "recommendedMagazines") {
                        val magazineRecoView = MagazineRecommendationView(inflater.context)
                        magazineRecoView.sectionViewUsageTracker = sectionViewUsageTracker
                        result = magazineRecoView
                    }
                }
            }
            // Every built view gets the background matching itemViewFlags.inverted. The fallback
            // placeholder gets neither a background nor the hidden-content text.
            if (result != null) {
                if (itemViewFlags.inverted) {
                    result.view.setBackgroundResource(R.drawable.item_background_inverted)
                } else {
                    result.view.setBackgroundResource(R.drawable.item_background)
                }
            } else {
                result = FlaggedItemViewHolder(inflater.context, parent, R.layout.hidden_item_view)
            }
            return result
        }
    }
}
