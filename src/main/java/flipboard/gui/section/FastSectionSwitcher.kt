/*
 * Builds a swipe-dismissable bottom sheet that shows a section's header and a scrolling list, and
 * fills both according to the section's kind: board, guide, magazine, topic, profile or other. The
 * constructor picks the main section, sets up the header and its options menu, then starts
 * asynchronous loads. Each load either sets the header description or replaces the whole list on
 * the main thread. A ViewFlipper holds the content page as child 0, pushView stacks extra pages
 * such as a source picker on top of it, and popToRoot strips them again. Nothing is visible until
 * show() attaches the flipper to the dialog, and the companion's fetchBoards adds a source to a
 * board or removes one from it, then reports the result.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.util.formatSafe
import app.android.util.observeOnComputation
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import app.android.util.toStyledText
import flipboard.activities.FlipboardActivity
import flipboard.gui.MenuPopup
import flipboard.gui.SwipeDismissBottomSheetDialog
import flipboard.gui.board.BoardMenus
import flipboard.gui.board.MagazineActions as BoardUsageTracker
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.model.ValidSectionLink
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents
import menus.SectionMenus
import rx.ObserverAdapter
import app.res3.AnimResources
import app.res3.ColorIds
import app.res3.ColorRes
import app.res3.IdRes
import resources.LayoutRes
import app.res3.StringRes
import sources.SourcePicker
import app.ads2.prependSmallHash
import app.usage.UsageEvents

/**
 * All setup happens in the constructor, so callers only construct the switcher and then call
 * show(). When parentSection is given it replaces section as mainSection. The subsections are
 * listed only for topic sections that have both a parent and subsections. navFrom is passed on to
 * fetchBoards as the navigation source for source edits.
 */
class FastSectionSwitcher(
    internal val activity: FlipboardActivity,
    section: Section,
    parentSection: Section? = null,
    subsections: List<ValidSectionLink>? = null,
    internal val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    internal val navFrom: String = "fast_section_switcher"
) {
    /**
     * Root of the dialog content: child 0 is the inflated content guide, and later children are
     * pages pushed on top of it.
     */
    private val viewFlipper = ViewFlipper(activity)
    /**
     * inflate with a non-null root attaches the layout to the flipper and returns that root, so
     * contentView is the flipper itself, and the lookups below search inside it.
     */
    private val contentView = LayoutInflater.from(activity).inflate(LayoutRes.section_content_guide, viewFlipper)
    internal val header = contentView.findViewById<SectionContentGuideHeaderView>(IdRes.section_content_guide_header)
    private val contentList = contentView.findViewById<RecyclerView>(IdRes.section_content_guide_content)
    /**
     * Shared by the header's follow button, subsection clicks and pushView, which all act on this
     * one sheet.
     */
    internal val optionsDialog = SwipeDismissBottomSheetDialog(activity)
    /**
     * Its contents are replaced wholesale by whichever load calls setItems last. Lists from
     * different loads are never merged.
     */
    private val adapter = SectionItemAdapter()
    /**
     * Every branch below keys off mainSection, so a topic opened from a parent shows the parent's
     * header and content.
     */
    internal val mainSection = parentSection ?: section

    init {
        contentList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        contentList.adapter = adapter

        // Topic titles get a small hash prepended. A null title stays null because of the safe
        // call.
        val parentTitle = if (mainSection.isTopic()) {
            mainSection.title?.prependSmallHash()
        } else {
            mainSection.title
        }
        header.setTitle(parentTitle)
        // True only for a magazine that the current user's account can find by its target and
        // whose author uid equals the user's uid.
        val usersMagazine = mainSection.isMagazine() && FlipboardManager.instance.getCurrentUser().let { user ->
            val magazine = user.findMagazineByTarget(mainSection.meta.magazineTarget)
            magazine != null && user.uid == magazine.author.userid
        }
        header.bindFollowButton(mainSection) { optionsDialog.dismiss() }
        // Dynamic feeds never show the options button. Otherwise it shows if the section is
        // editable, is the user's own magazine, or is not yet a favorite. For example, a
        // favorited, non-editable magazine owned by someone else hides it.
        header.setOptionsButtonVisibility(!mainSection.meta.dynamicFeed && (mainSection.isEditable() || usersMagazine || !FavoritesManager.isFavorite(mainSection)))

        // The menu is rebuilt on every click. Because && binds tighter than ||, board items are
        // added for a followed topic when the user is signed in, or for any guide section whatever
        // the user. Magazines that match neither condition get magazine items instead. Section
        // overflow items are always appended last.
        header.onOptionsClick = { optionsButton ->
            val menu = MenuPopup(activity, optionsButton)
            if (!FlipboardManager.instance.getCurrentUser().isAnonymous() && mainSection.isTopic() && mainSection.isFollowed() || mainSection.isGuideSection()) {
                BoardMenus.addBoardItems(menu, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", DismissDialogOne(this))
            } else if (mainSection.isMagazine()) {
                BoardMenus.addMagazineItems(menu, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", DismissDialogTwo(this))
            }
            SectionMenus.Overflow.addSectionItems(menu, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", false, false, DismissDialogThree(this))
            menu.show()
        }

        // The current user and their flipboard account are read once here for the avatar and owner
        // checks in the branches below.
        val user = FlipboardManager.instance.getCurrentUser()
        val account = user.findAccount("flipboard")
        // Only the first matching kind runs, so the order of these checks decides which layout a
        // section gets when more than one test is true.
        if (mainSection.isBoard()) {
            header.applyAvatarUrl(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, account?.profileImageUrl, activity.getString(StringRes.content_guide_author_format).formatSafe(account?.getName()))
            // The boards response sets the header description and then replaces the list with
            // source rows.
            FlipboardManager.instance.getFlapClient().getBoardsForSection(mainSection).subscribeOnIo().observeOnMainThread().doOnNext {
                applyBoardsDescription(it)
            }.subscribe(ObserverAdapter())
        } else if (mainSection.isGuideSection()) {
            header.applyAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            // Guide sections make two independent requests: the inline topic summary goes to the
            // header and the guide groups go to the list. Either may arrive first, since they
            // touch different views.
            FlipboardManager.instance.getFlapClient().getBoardsForSection(mainSection).subscribeOnIo().observeOnMainThread().doOnNext {
                applyBoardsInline(it)
            }.subscribe(ObserverAdapter())
            // The mapping runs on the computation scheduler, so the list of items is built off the
            // main thread and only set on it.
            FlipboardManager.instance.flapClient.api.getSectionContentGuide(mainSection.remoteId).subscribeOnIo().observeOnComputation().map {
                buildGuideItems(it)
            }.observeOnMainThread().doOnNext {
                setGuideAdapterItems(it)
            }.subscribe(ObserverAdapter())
        } else if (mainSection.isMagazine()) {
            // The owner sees their own account avatar and name. Others see the magazine's profile
            // link image and the author's display name.
            if (mainSection.isOwner(user)) {
                header.applyAvatarUrl(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, account?.profileImageUrl, activity.getString(StringRes.content_guide_author_format).formatSafe(account?.getName()))
            } else {
                header.applyAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, mainSection.meta.profileSectionLink?.image, activity.getString(StringRes.content_guide_author_format).formatSafe(mainSection.authorDisplayName))
            }
            val description = mainSection.info.description
            val itemActivityId = mainSection.sectionItem?.itemActivityId
            // With an activity id, the description is handed to CommentaryHandler together with
            // this switcher. Without one, it is shown at once.
            if (itemActivityId != null) {
                FlipboardManager.instance.fetchCommentary(listOf(itemActivityId), CommentaryHandler(description, this))
            } else {
                header.setDescription(description)
            }

            // Contributor rows are built first, and flatMap then appends the sidebar groups. Each
            // sidebar emission copies itemList before appending, so repeated emissions do not pile
            // groups onto earlier results.
            FlipboardManager.instance.flapClient.api.getMagazineContributors(mainSection.remoteId).subscribeOnIo().observeOnComputation().map {
                buildContributorItems(it)
            }.flatMap { itemList ->
                mainSection.observeSidebarGroups().observeOnComputation().map { sidebarGroups ->
                    val combined = itemList.toMutableList()
                    combined.addSidebarGroups(sidebarGroups)
                    combined
                }
            }.observeOnMainThread().doOnNext {
                setSidebarAdapterItems(it)
            }.subscribe(ObserverAdapter())
        } else if (mainSection.isTopic()) {
            header.applyAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            // A missing metric yields an empty string, so the description is cleared rather than
            // left unset.
            mainSection.getMetric("follower").map {
                val metric = it.get()
                val followerText = metric?.let { followerMetric -> SectionCoverUtil.formatMetric(activity, followerMetric) }
                followerText ?: ""
            }.observeOnMainThread().doOnNext {
                setFollowerDescription(it)
            }.subscribe(ObserverAdapter())
            // Subsection rows exist only when the switcher was opened from a parent. Otherwise a
            // topic's list stays empty.
            if (parentSection != null && subsections != null) {
                adapter.setItems(
                    subsections.map {
                        ImageActionItem(it.title, null, it.service, imageUrl = it.image, imageRoundedCornerRadius = ColorIds.section_item_placeholder, imageIsCircular = false, onClick = {
                            onSubsectionSelected?.invoke(it)
                            optionsDialog.dismiss()
                        })
                    }
                )
                // setItems alone does not redraw the list, so every replacement here is followed
                // by a full notify.
                adapter.notifyDataSetChanged()
            }
        } else if (mainSection.isProfile) {
            val profileSectionLink = mainSection.meta.profileSectionLink
            // Profiles show a large avatar above the title instead of a small inline one.
            header.applyAvatar(SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP, profileSectionLink?.image)
            // The description is built from the follower text F and the profile description D.
            // With no metric it is D, which may be "". When D is blank it is F alone. Otherwise it
            // is F, then the separator string, then D.
            mainSection.getMetric("follower").map {
                val metric = it.get()
                val followerText = metric?.let { followerMetric -> SectionCoverUtil.formatMetric(activity, followerMetric) }
                val description = profileSectionLink?.description ?: ""
                if (followerText == null) {
                    description
                } else if (!description.isBlank()) {
                    followerText + activity.getString(StringRes.metric_description_separator) + description
                } else {
                    followerText
                }
            }.observeOnMainThread().doOnNext {
                setProfileDescription(it)
            }.subscribe(ObserverAdapter())
            // Profile lists show only sidebar groups, with no contributor rows.
            mainSection.observeSidebarGroups().observeOnComputation().map {
                buildSidebarItems(it)
            }.observeOnMainThread().doOnNext {
                setSidebarAdapterItems(it)
            }.subscribe(ObserverAdapter())
        } else {
            // This fallback covers every other kind. The author avatar appears only when a profile
            // link exists, and the description comes straight from the section info.
            val profile = mainSection.meta.profileSectionLink
            if (profile != null) {
                header.applyAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, profile.image, activity.getString(StringRes.content_guide_author_format).formatSafe(profile.title))
            } else {
                header.applyAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            }
            header.setDescription(mainSection.info.description)
            mainSection.observeSidebarGroups().observeOnComputation().map {
                buildSidebarItems(it)
            }.observeOnMainThread().doOnNext {
                setSidebarAdapterItems(it)
            }.subscribe(ObserverAdapter())
        }
    }

    /**
     * Reads the first result's subsections, at most three. With three or two of them, their titles
     * fill the matching format. With one or none, the default format uses the main section's title
     * instead; for example, a single subsection still yields the default text.
     */
    private fun applyBoardsInline(response: BoardsResponse) {
        val topics = response.results.first().subsections.take(3)
        val text = when (topics.size) {
            3 -> activity.resources.getString(StringRes.content_guide_topics_three_format).formatSafe(topics[0].title, topics[1].title, topics[2].title)
            2 -> activity.resources.getString(StringRes.content_guide_topics_two_format).formatSafe(topics[0].title, topics[1].title)
            else -> activity.resources.getString(StringRes.content_guide_topics_default_format).formatSafe(mainSection.title)
        }.run {
            toStyledText()
        }
        header.setDescription(text.toString())
    }

    /**
     * firstOrNull means an empty result clears the description, and addSourceItems then sets an
     * empty list.
     */
    private fun applyBoardsDescription(resp: BoardsResponse) {
        val tocSection = resp.results.firstOrNull()
        header.setDescription(tocSection?.description)
        addSourceItems(resp)
    }

    /**
     * Produces a header row for each group followed by that group's sections. Profile feeds get a
     * circular avatar placeholder. A section without a remoteid does nothing when clicked.
     */
    private fun buildGuideItems(resp: ContentGuideResponse): List<SectionListItem2> {
        val items = mutableListOf<SectionListItem2>()
        for (group in resp.groups) {
            items.add(ActionItem(group.title))
            val resultItems = group.sections.map { item ->
                val isProfile = item.feedType == "profile"
                ImageActionItem(item.title, item.description, item.service, item.image, imageRoundedCornerRadius = if (isProfile) ColorIds.avatar_placeholder else ColorIds.section_item_placeholder, imageIsCircular = isProfile, onClick = {
                    item.remoteid?.let { id ->
                        val link = SectionLauncher.fromRemoteId(id, item.feedType, item.title, item.service, item.image?.smallURL)
                        link.launch(activity, "fast_section_switcher")
                    }
                })
            }
            items.addAll(resultItems)
        }
        return items
    }

    /**
     * The rows come in this order: a contributors header (only when there are contributors), an
     * add-contributors row, then one row per contributor. Only the owner's header carries the
     * manage action.
     */
    private fun buildContributorItems(resp: ContributorsResponse): MutableList<SectionListItem2> {
        val items = mutableListOf<SectionListItem2>()
        val ownerFlow = mainSection.isOwner(FlipboardManager.instance.getCurrentUser())
        if (resp.contributors.isNotEmpty()) {
            items.add(if (ownerFlow) {
                ActionItem(activity.getString(StringRes.contributors_header), activity.getString(StringRes.contributors_manage)) {
                    ActivityIntents.showMagazineContributors(activity, mainSection.remoteId, "fast_section_switcher")
                }
            } else {
                ActionItem(activity.getString(StringRes.contributors_header))
            })
        }
        // The trailing == true turns a null magazine target into false. A contributor also needs
        // the invite permission to get the add row.
        val userIsContributor = mainSection.meta.magazineTarget?.let { magazineTarget ->
            FlipboardManager.instance.getCurrentUser().isContributorMagazine(magazineTarget) && mainSection.meta.magazineContributorsCanInviteOthers
        } == true
        if (ownerFlow || userIsContributor) {
            items.add(ActionMenuItem(activity.getString(StringRes.add_contributors_title), activity.getString(StringRes.add_contributors_description), ColorIds.add_item_icon) {
                BoardUsageTracker.showSectionMagazine(activity, mainSection, null, "fast_section_switcher")
            })
        }
        val contributorItems = resp.contributors.map { contributor ->
            val avatar = Image(null, SectionCoverUtil.getImageUrl(contributor.authorImage, contributor.service))
            // The subtitle falls back to the username when there is no description. Clicking an
            // owner opens the section's profile link, and other contributors open their first
            // link. No link means the click does nothing.
            ImageActionItem(contributor.authorDisplayName, contributor.authorDescription ?: contributor.authorUsername, image = avatar, imageRoundedCornerRadius = ColorIds.avatar_placeholder, imageIsCircular = true, onClick = {
                val sectionLink = if (contributor.type == "owner") mainSection.meta.profileSectionLink else contributor.sectionLinks.firstOrNull()
                sectionLink?.let {
                    SectionLauncher.fromSectionLink(it).launch(activity, "fast_section_switcher")
                }
            })
        }
        items.addAll(contributorItems)
        return items
    }

    /**
     * Replaces the list with the "add sources" row followed by the source rows. If the response
     * has no results, the list is cleared to empty.
     */
    internal fun addSourceItems(source: BoardsResponse) {
        val items = mutableListOf<SectionListItem2>()
        source.results.firstOrNull()?.let { tocSection ->
            val subsections = tocSection.subsections
            items.add(ActionMenuItem(activity.getString(StringRes.add_sources_row_title), activity.getString(StringRes.add_sources_row_description), ColorIds.add_item_icon) {
                // The picker is pushed expanded and is given this switcher and the first result
                // for its callbacks.
                val sourcePicker = SourcePicker(activity, TopicsLoadHandler(this@FastSectionSwitcher, tocSection), TopicMatchPredicate(subsections), TocLoadHandler(this@FastSectionSwitcher, tocSection))
                pushView(sourcePicker.createView(), true)
            })
            // The sources header and rows appear only when the first result has subsections. The
            // add row is shown either way.
            if (subsections.isNotEmpty()) {
                items.add(ActionItem(activity.getString(StringRes.content_guide_sources_header)))
                val topicItems = subsections.map { subsection ->
                    val isProfile = subsection.feedType == "profile"
                    // A section is looked up or created for every subsection each time the list is
                    // built, and it is used for the subtitle, the image and opening the source.
                    val section = FlipboardManager.instance.getCurrentUser().getOrCreateSection(subsection.remoteid, subsection.feedType, subsection.title, subsection.service, null, false)
                    // The image falls back from the cover image to the info image to the cover
                    // item's image. The action calls fetchBoards with isPublic false, which
                    // removes this source from the board, and the result goes to
                    // BoardsLoadHandler.
                    ImageActionItem(subsection.title, section.authorDisplayName, image = section.coverImage ?: section.info.image ?: section.coverItem?.availableImage, placeholderResId = if (isProfile) ColorIds.avatar_placeholder else ColorIds.section_item_placeholder, clipRound = isProfile, openItem = {
                        SectionLauncher.fromSection(section).launch(activity, "fast_section_switcher")
                    }, actionIconResId = ColorIds.item_action_icon, actionIconTintColorResId = ColorRes.item_action_icon_tint, doAction = {
                        fetchBoards(activity, false, subsection.remoteid, mainSection, tocSection.version, navFrom, BoardsLoadHandler(this@FastSectionSwitcher))
                    })
                }
                items.addAll(topicItems)
            }
        }
        adapter.setItems(items)
        adapter.notifyDataSetChanged()
    }

    /**
     * Starts from an empty list, so this path shows sidebar groups only.
     */
    private fun buildSidebarItems(sidebarGroups: List<SidebarGroup>): List<SectionListItem2> {
        val items = mutableListOf<SectionListItem2>()
        items.addSidebarGroups(sidebarGroups)
        return items
    }

    private fun MutableList<SectionListItem2>.addSidebarGroups(_sidebarGroups: List<SidebarGroup>) {
        _sidebarGroups.forEach { sidebarGroup ->
            // filter out items that don't have a remote id
            val filteredItems = sidebarGroup.items.filter { it?.remoteid != null }
            // A group left with no items after filtering gets no header row, so no empty group
            // titles appear.
            if (filteredItems.isNotEmpty()) {
                // Groups of any other usage type, and the owner's own groups, keep their title
                // unchanged.
                val sidebarGroupTitle = if (mainSection.isMagazine() && !mainSection.isOwner(FlipboardManager.instance.getCurrentUser()) && sidebarGroup.usageType == "magazines") {
                    // Change the titles of groups when viewing someone else's magazines
                    activity.getString(StringRes.others_magazine_group_title_format).formatSafe(sidebarGroup.title)
                } else {
                    sidebarGroup.title
                }
                add(ActionItem(sidebarGroupTitle))
                addAll(filteredItems.map {
                    // Each row's click is handled by a FeedItemOpener built from that item and
                    // this switcher.
                    ImageActionItem(it.title, it.description, image = it.image, imageRoundedCornerRadius = ColorIds.section_item_placeholder, imageIsCircular = false, onClick = FeedItemOpener(it, this@FastSectionSwitcher))
                })
            }
        }
    }

    private fun setFollowerDescription(followerText: String?) {
        header.setDescription(followerText)
    }

    private fun setProfileDescription(description: String?) {
        header.setDescription(description)
    }

    private fun setSidebarAdapterItems(items: List<SectionListItem2>) {
        adapter.setItems(items)
        adapter.notifyDataSetChanged()
    }

    private fun setGuideAdapterItems(items: List<SectionListItem2>) {
        adapter.setItems(items)
        adapter.notifyDataSetChanged()
    }

    internal fun popToRoot() {
        // The pop animations are set before the displayed child changes, so the return to the
        // content page uses them.
        viewFlipper.setInAnimation(activity, AnimResources.flipper_pop_in)
        viewFlipper.setOutAnimation(activity, AnimResources.flipper_pop_out)
        viewFlipper.displayedChild = 0
        // drop every pushed page, keeping only the content view
        while (viewFlipper.childCount > 1) {
            // Removing from the end keeps index 0, the content view, in place throughout the loop.
            viewFlipper.removeViewAt(viewFlipper.childCount - 1)
        }
    }

    /** Shows a search screen on top of the switcher, fully expanded. */
    internal fun showSearchView(view: View) = pushView(view, true)

    /**
     * The new view is added at the end, and displayedChild then advances by one. It therefore
     * lands on the new view only when the last page was showing, which holds when every page is
     * added here. The push animations are set before that switch so it uses them.
     */
    internal fun pushView(view: View, expand: Boolean = false) {
        viewFlipper.addView(view)
        viewFlipper.setInAnimation(activity, AnimResources.flipper_push_in)
        viewFlipper.setOutAnimation(activity, AnimResources.flipper_push_out)
        viewFlipper.displayedChild = viewFlipper.displayedChild + 1
        if (expand) {
            // fully expand the sheet
            optionsDialog.behavior.state = 3
        }
    }

    /**
     * Attaches the flipper as the dialog content and displays the sheet. A section usage event is
     * submitted on every call.
     */
    fun show() {
        optionsDialog.setContentView(viewFlipper)
        optionsDialog.isSwipeDismissable = true
        optionsDialog.setCanceledOnTouchOutside(true)
        optionsDialog.show()
        UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, mainSection).submit()
    }

    companion object {
        /**
         * When isPublic is true the source is added to the board, and when it is false it is
         * removed; both use the board's id and the given version. A non-cancelable progress dialog
         * is shown before the request.
         */
        internal fun fetchBoards(activity: FlipboardActivity, isPublic: Boolean, remoteId: String, boardSection: Section, version: Int, navFrom: String, onSuccess: (BoardsResponse) -> Unit) {
            activity.getProgressDialogBuilder().setMessage(StringRes.edit_sources_progress).setCancelable(false).show()
            val observable = if (isPublic) {
                FlipboardManager.instance.flapClient.api.addSectionToBoard(boardSection.boardId, remoteId, version)
            } else {
                FlipboardManager.instance.flapClient.api.removeSectionFromBoard(boardSection.boardId, remoteId, version)
            }
            // onSuccess runs first, then an edit event is logged with 1 and a success toast is
            // shown. On error the event is logged with 0 and an error toast is shown. doFinally
            // dismisses the progress dialog in both cases.
            observable.subscribeOnIo().observeOnMainThread().doOnNext {
                onSuccess(it)
                BoardUsageTracker.logEditEvent(boardSection, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 1)
                activity.getToaster().showSuccess(activity.getString(StringRes.edit_sources_success))
            }.doOnError {
                BoardUsageTracker.logEditEvent(boardSection, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 0)
                activity.getToaster().showError(activity.getString(StringRes.edit_sources_failure))
            }.doFinally {
                activity.dismissProgressDialog()
            }.subscribe(ObserverAdapter())
        }
    }
}
