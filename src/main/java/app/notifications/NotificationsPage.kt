package app.notifications

import android.net.Uri
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.ExploreTabPresenter
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionLauncher as SectionLinks
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.service.Section.ItemEvent.Failure as LoadFailed
import flipboard.service.Section.ItemEvent.End as LoadFinished
import flipboard.service.Section.ItemEvent.Beginning as LoadingStarted
import flipboard.service.ServiceConfig
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents
import app.ads2.CrashReporter
import app.ads2.bindToView
import res.R
import events.EditionChangedEvent
import app.android.util.observeOnMainThread
import io.reactivex.rxjava3.disposables.Disposable
import notifications.NotificationSender
import app.notifications.NotificationsAdapter as UsageEventFactory

/**
 * The notifications page with Recent/Social/Content filter tabs.
 */
class NotificationsPage(private val activity: FlipboardActivity) : ExploreTabPresenter {
    private val container: FrameLayout
    private val allSection: Section
    private val socialSection: Section
    private val contentSection: Section
    private val adapter: UsageEventFactory
    private val itemClickListener: AdapterView.OnItemClickListener
    private val swipeContainer: SwipeRefreshLayout
    private val listView: ListView
    private val clearFilterView: View
    private val socialFilter: CompoundButton
    private val contentFilter: CompoundButton
    private val emptyText: TextView
    private val emptySubtext: TextView
    var currentSection: Section? = null
        private set
    private var subscription: Disposable? = null
    private var syncPending = false

    init {
        container = FrameLayout(activity)
        // The three sections are taken once, from the user current when the page is built.
        allSection = FlipboardManager.instance.currentUser.allSection
        socialSection = FlipboardManager.instance.currentUser.socialSection
        contentSection = FlipboardManager.instance.currentUser.contentSection
        adapter = UsageEventFactory(activity)
        itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item = adapter.getItem(position)
            // Only rows of kind 0 respond to taps; other rows do nothing.
            if (item.kind == 0) {
                // The tapped notification's creation date is saved as last seen before leaving the
                // page.
                adapter.setLastSeen(item.feedItem.dateCreated)
                val feedItem = item.feedItem
                val validItem: ValidItem<FeedItem>?
                val notificationType = feedItem.notificationType
                // Follow notifications, and notifications without referring items, use the section
                // link or action URL below instead.
                if (notificationType != NotificationType.TYPE_FOLLOW && feedItem.hasReferredByItems()) {
                    // The tap is dropped when the activity's fragments are not resumed.
                    if (!activity.isFragmentsResumed) {
                        return@OnItemClickListener
                    }
                    // The magazine link is preferred, with the community link as a fallback.
                    var linkToContent = feedItem.magazineSectionLink
                    if (linkToContent == null) {
                        linkToContent = feedItem.getCommunitySectionLink()
                    }
                    if (notificationType == NotificationType.TYPE_ADD
                        && linkToContent != null
                        && item.feedItem.hasReferredByItems()
                    ) {
                        SectionLinks.factory.fromFeedSectionLink(linkToContent)
                            .open(activity, "notification_list")
                        // For an ungrouped add, the first referring item is also opened in that
                        // section, 500 ms after the section launch above.
                        if (!feedItem.grouped) {
                            val sectionForAdd: Section
                            sectionForAdd =
                                FlipboardManager.instance.currentUser.sectionFor(linkToContent)
                            val item1: FeedItem?
                            item1 = item.feedItem.referredByItems?.get(0)
                            validItem = item1?.toValidItem()
                            if (validItem != null) {
                                FlipboardManager.instance.scheduleRunnable(500, {
                                    SectionItemOpener.openItem(
                                        validItem,
                                        sectionForAdd,
                                        0,
                                        null,
                                        activity,
                                        false,
                                        null,
                                        "notification_list"
                                    )
                                })
                            }
                        }
                    } else if ((notificationType == NotificationType.TYPE_ADD ||
                                notificationType == NotificationType.TYPE_ACCEPTED_YOUR_INVITE) &&
                        linkToContent != null
                    ) {
                        SectionLinks.factory.fromFeedSectionLink(linkToContent)
                            .open(activity, "notification_list")
                    } else {
                        // Milestone and stats notifications with an action URL open that URL.
                        // Everything else opens the first referring item in the current section.
                        if (feedItem.actionURL != null
                            && (notificationType == NotificationType.MILESTONE || notificationType == NotificationType.STATS)
                        ) {
                            val dest = Uri.parse(feedItem.actionURL)
                            FlipboardUrlHandler.handleUrl(
                                activity,
                                dest,
                                "notification_list",
                                null
                            )
                        } else {
                            ActivityIntents.startItem(
                                activity,
                                currentSection,
                                feedItem.referredByItems?.get(0),
                                "notification_list",
                                false,
                                true,
                                feedItem.authorDisplayName
                            )
                        }
                    }
                } else {
                    // The first section link wins over the action URL.
                    if (!feedItem.sectionLinks.isNullOrEmpty()) {
                        val sectionLink = item.feedItem.sectionLinks?.firstOrNull()
                        if (sectionLink != null) {
                            SectionLinks.factory.fromFeedSectionLink(sectionLink)
                                .open(activity, "notification_list")
                        }
                    } else if (feedItem.actionURL != null) {
                        try {
                            val dest = Uri.parse(feedItem.actionURL)
                            FlipboardUrlHandler.handleUrl(
                                activity,
                                dest,
                                "notification_list",
                                null
                            )
                        } catch (e: Exception) {
                            CrashReporter.recordException(e, feedItem.actionURL)
                        }
                    }
                }
            }
        }
        val contentView = activity.layoutInflater.inflate(R.layout.notifications_page, container, false)
        swipeContainer = contentView.findViewById<View>(R.id.swipe_container) as SwipeRefreshLayout
        listView = contentView.findViewById<View>(R.id.notifications_list) as ListView
        clearFilterView = contentView.findViewById(R.id.notifications_filter_clear)
        socialFilter = contentView.findViewById<View>(R.id.notifications_filter_social) as CompoundButton
        contentFilter = contentView.findViewById<View>(R.id.notifications_filter_content) as CompoundButton
        emptyText = contentView.findViewById(R.id.notifications_empty_text)
        emptySubtext = contentView.findViewById(R.id.notifications_empty_subtext)
        swipeContainer.setEnabled(true)
        swipeContainer.setOnRefreshListener { refresh() }
        swipeContainer.setColorSchemeResources(R.color.brand_red)
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(itemClickListener)
        // This view is shown whenever the adapter has no rows.
        listView.setEmptyView(contentView.findViewById(R.id.container))
        contentView.findViewById<View>(R.id.push_open_button).setOnClickListener { view -> onPushSettingsClick(view) }
        contentView.findViewById<View>(R.id.refresh_button).setOnClickListener { view -> onRefreshClick(view) }
        clearFilterView.setOnClickListener { view -> onClearFilterClick(view) }
        socialFilter.setOnClickListener { view -> onSocialFilterClick(view) }
        contentFilter.setOnClickListener { view -> onContentFilterClick(view) }
        container.addView(contentView)
    }

    override fun getView(): View {
        return container
    }

    override fun onNavigated(url: String?, from: String?) {
        syncIfPending()
        // Arriving from a push notification always selects Social and clears Content.
        if (from == "push_notification") {
            //  reset UI into `Social` state
            socialFilter.isChecked = (true)
            contentFilter.isChecked = (false)
        }

        //  set the section once again, to refresh if needed
        if (currentSection != null) {
            trackEnter()
        }
        applyFilter()
    }

    override fun markLastSeen() {
        val currentSection = currentSection
        if (currentSection != null) {
            // The first item's creation date becomes last seen; with no items or no date, the
            // saved value is left unchanged.
            val lastSeenTimestamp = currentSection.items?.let {
                val firstItem = it.firstOrNull()
                firstItem?.dateCreated
            }
            if (lastSeenTimestamp == null) {
                return
            }
            /**
             * Updates saved timestamp for the latest feed item's created date.
             */
            adapter.setLastSeen(lastSeenTimestamp)
        }
    }

    private fun isLoadEvent(it: Section.ItemEvent): Boolean {
        return it is LoadingStarted || it is LoadFinished || it is LoadFailed
    }

    private fun handleSectionEvent(section: Section, event: Section.ItemEvent) {
        if (event is LoadingStarted) {
            // Loading more keeps the pull-to-refresh spinner hidden; only a full reload shows it.
            if (!event.isLoadMore) {
                setRefreshing(true)
            }
        } else if (event is LoadFinished) {
            var updatedItems = false
            val items = section.items
            // Items are marked read and the unread count is zeroed only when the section has
            // items, and only then is a flush requested.
            if (items.isNotEmpty()) {
                updatedItems = true
                FlipboardManager.instance.markItemsRead(section, items)
                FlipboardManager.instance.currentUser.setUnreadCount(0)
            }
            updateItems(section, updatedItems)
            setRefreshing(false)
        } else {
            updateItems(section, false)
            setRefreshing(false)
        }
    }

    private fun syncIfPending() {
        if (syncPending) {
            NotificationSender.flush(activity)
        }
    }

    private fun refresh() {
        val currentSection = currentSection
        if (currentSection != null) {
            // When no refresh is started the spinner is switched off here, and the items already
            // held are still shown.
            if (!FeedUpdater.refreshSectionWithParams(
                    currentSection, false,
                    false, ServiceConfig.current().NotificationFetchLimitOverride
                )
            ) {
                setRefreshing(false)
            }
            updateItems(currentSection, false)
        }
    }

    private fun updateItems(section: Section, updatedItems: Boolean) {
        // Items the user has hidden and items with no text are never shown.
        val pageItems = section.items.filter {
            !FlipboardManager.instance.currentUser.shouldHideItem(it, true)
        }.filter {
            !it.text.isNullOrEmpty()
        }.map(PageController::fromFeedItem)

        // Picks placeholder rows. An empty, refreshing section shows one loading row. An empty
        // section with sync disabled shows one empty row. A section not yet fetched with sync
        // enabled adds a loading row after its items, so 3 items become 4 rows. Otherwise the rows
        // are shown as they are, and an empty list falls back to the list's empty view.
        val allItems =
            if (pageItems.isEmpty() && section.isRefreshing()) {
                listOf(PageController.loadingItem())
            } else if (pageItems.isEmpty() && !FlipboardManager.instance.syncManager.isSyncEnabled()) {
                listOf(PageController.emptyItem())
            } else if (!section.isFetched() && FlipboardManager.instance.syncManager.isSyncEnabled()) {
                pageItems + PageController.loadingItem()
            } else pageItems

        adapter.update(section, allItems)
        // The flag stays set until the next update clears it, so onNavigated flushes again while
        // it is pending.
        syncPending = updatedItems
        syncIfPending()
    }

    private fun onPushSettingsClick(view: View) {
        FLPreferenceActivity.startWithScreen(activity, FLPreferenceActivity.TargetScreen.PushNotifications)
    }

    private fun onRefreshClick(view: View) {
        refresh()
    }

    private fun onClearFilterClick(view: View) {
        socialFilter.isChecked = (false)
        contentFilter.isChecked = (false)
        val updated = applyFilter()
        trackTap(view, updated)
    }

    private fun onSocialFilterClick(view: View) {
        val updated = applyFilter()
        trackTap(view, updated)
    }

    private fun onContentFilterClick(view: View) {
        val updated = applyFilter()
        trackTap(view, updated)
    }

    /**
     * This spans the first to the last visible position inclusive, capped at the item count. For
     * example, positions 2 to 6 with 5 items give subList(2, 5).
     */
    val visibleItems: List<FeedItem>
        get() = adapter.items.let { it.subList(listView.firstVisiblePosition, (listView.lastVisiblePosition + 1).coerceAtMost(it.size)) }

    fun cancelSubscription() {
        if (subscription != null) {
            subscription!!.dispose()
        }
    }

    fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }

    private fun applyFilter(): Boolean {
        val section: Section
        // Social takes precedence if both filters are checked, and the clear button is shown only
        // while a filter is active.
        if (socialFilter.isChecked) {
            clearFilterView.visibility = View.VISIBLE
            emptyText.setText(R.string.notifications_social_empty_title)
            emptySubtext.setText(R.string.notifications_empty_message)
            section = socialSection
        } else if (contentFilter.isChecked) {
            clearFilterView.visibility = View.VISIBLE
            emptyText.setText(R.string.notifications_content_empty_title)
            emptySubtext.setText(R.string.notifications_content_empty_message)
            section = contentSection
        } else {
            clearFilterView.visibility = View.GONE
            emptyText.setText(R.string.notifications_recent_empty_title)
            emptySubtext.setText(R.string.notifications_empty_message)
            section = allSection
        }
        return setSection(section)
    }

    private fun trackEnter() {
        val type =
            if (currentSection == socialSection) UsageEvent.EventDataType.notification_social else if (currentSection == contentSection) UsageEvent.EventDataType.notification_content else UsageEvent.EventDataType.notification_recent
        val event = UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general
        ).set(UsageEvent.CommonEventData.type, type)
        event.submit()
    }

    private fun trackTap(view: View, success: Boolean) {
        val tab: UsageEvent.EventDataType?
        if (view == clearFilterView) tab =
            UsageEvent.EventDataType.notification_clear else if (view == socialFilter) tab =
            UsageEvent.EventDataType.notification_social else if (view == contentFilter) tab =
            UsageEvent.EventDataType.notification_content else tab = null
        // This is read after applyFilter has run, so it names the section in view after the tap,
        // not before it.
        val type =
            if (currentSection == socialSection) UsageEvent.EventDataType.notification_social else if (currentSection == contentSection) UsageEvent.EventDataType.notification_content else UsageEvent.EventDataType.notification_recent
        val event = UsageEvent.create(
            UsageEvent.EventAction.tap_action,
            UsageEvent.EventCategory.general
        )
            .set(UsageEvent.CommonEventData.type, tab)
            .set(UsageEvent.CommonEventData.target_id, type)
            .set(UsageEvent.CommonEventData.success, success)
        event.submit()
    }

    private fun setSection(section: Section): Boolean {
        // Returns false when this section is already current, so re-applying the same filter
        // neither resubscribes nor refreshes, and the tap is tracked with success false.
        if (currentSection != null && currentSection == section) {
            return false
        }
        currentSection = section
        // The previous section's subscription is disposed first so its load events can no longer
        // update the adapter once another tab is showing.
        if (subscription != null) {
            subscription!!.dispose()
            subscription = null
        }
        if (section != null) {
            // Only begin, end and failure events get through, and they are handled on the main
            // thread because they change the spinner and the list.
            subscription = section.loadEvents.asObservable().bindToView(container)
                .filter { it -> isLoadEvent(it) }
                .observeOnMainThread()
                .doOnNext { it -> handleSectionEvent(section, it) }
                .subscribeWith(EditionChangedEvent())

            //  refresh the section
            refresh()
        } else {
            adapter.update(section, emptyList())
        }
        trackEnter()
        return true
    }

    fun setRefreshing(refreshing: Boolean) {
        swipeContainer.setRefreshing(refreshing)
    }
}
