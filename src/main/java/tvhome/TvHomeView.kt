/*
 * Hosts the TV home screen, which has a pull-to-refresh list fed by TvHomeAdapter, a follow button
 * and an optional logo. reload fetches the content guide config and refreshed feed sections
 * together, then rebuilds the rows on the main thread. The loading flag blocks overlapping reloads
 * until that stream ends. Navigation, pull-to-refresh and UserRequest bus events trigger reloads,
 * while TitlesUpdateTask events only update the follow button.
 */
package tvhome

import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ads2.PremiumStatus
import app.ads2.SectionUtils
import app.ads2.bindToView
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import app.res3.ColorRes2
import app.res3.IdRes
import app.res3.StringIds
import flipboard.activities.FlipboardActivity as BaseActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.gui.ExploreTabPresenter
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.AppManager
import flipboard.service.AppSettings
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.service.TitlesUpdateTask
import flipboard.service.UserRequest
import flipboard.service.User2 as UserSession2
import flipboard.tv.FlipboardTvTocActivity
import events.EditionChangedEvent
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.core.Observable

class TvHomeView(val activity: BaseActivity, shouldShowHomeLogo: Boolean) : ConstraintLayout(activity), ExploreTabPresenter {

    /**
     * True from the start of a reload until doFinally runs.
     */
    private var loading: Boolean = false

    private val rootView: View

    private val eventHandler: ItemEventHandler

    private val followButton: View

    private val adapter: TvHomeAdapter

    private val swipeRefresh: SwipeRefreshLayout

    init {
        // With attachToRoot true, inflate returns this view itself, so rootView is this layout and
        // the params apply to it.
        val inflated = LayoutInflater.from(activity).inflate(StringIds.tv_home, this, true)
        inflated.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        rootView = inflated
        rootView.findViewById<View>(IdRes.tv_home_logo)!!.visibility = if (shouldShowHomeLogo) View.VISIBLE else View.GONE
        rootView.findViewById<View>(IdRes.tv_home_divider)!!.visibility = if (shouldShowHomeLogo) View.VISIBLE else View.GONE
        eventHandler = object : ItemEventHandler {
            override fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, itemView: View) {
                val section = AppManager.instance.user.getSectionById(sectionId)
                SectionItemOpener.openItem(
                    item, section, 0, null, activity, false, itemView,
                    "flipboard_tv_home", false, false, null
                )
            }

            override fun onSectionLinkClick(sectionLink: ValidSectionLink) {
                // The configured local TV remote id opens its own activity; every other link goes
                // through the section launcher.
                if (sectionLink.remoteId == AppSettings.get().flipboardTvLocalRemoteId) {
                    FlipboardLocalTvActivity.launch(activity)
                } else {
                    SectionLauncher.factory.fromValidSectionLink(sectionLink).open(activity, "flipboard_tv_home")
                }
            }
        }
        followButton = rootView.findViewById<View>(IdRes.tv_home_following)!!
        followButton.setOnClickListener(this::onTocClick)
        adapter = TvHomeAdapter(activity, eventHandler)
        swipeRefresh = rootView.findViewById<SwipeRefreshLayout>(IdRes.tv_home_swipe_refresh)!!
        swipeRefresh.setColorSchemeResources(ColorRes2.refresh_color)
        swipeRefresh.setOnRefreshListener(this::onRefresh)
        rootView.findViewById<RecyclerView>(IdRes.tv_home_recycler)!!.let { recycler ->
            recycler.layoutManager = LinearLayoutManager(recycler.context, RecyclerView.VERTICAL, false)
            recycler.adapter = adapter
        }
        updateFollowingVisibility()
        // Bus events are handled on the main thread, and the subscription is tied to rootView
        // through bindToView.
        UserSession2.eventBus.events()
            .observeOnMainThread()
            .doOnNext(this::onBusEvent)
            .bindToView(rootView)
            .subscribe()
    }

    override fun getView(): View? {
        return rootView
    }

    override fun onNavigated(str: String?, localeToTranslate: String?) {
        // The constructor loads no content; each navigation to this view triggers a reload.
        reload()
    }

    override fun release() {

    }

    private fun onBusEvent(event: Any) {
        when (event) {
            is UserRequest -> {
                reload()
            }
            is TitlesUpdateTask -> {
                updateFollowingVisibility()
            }
        }
    }

    private fun onTocClick(view: View) {
        FlipboardTvTocActivity.start(activity, "flipboard_tv_home")
    }

    private fun reload() {
        // A reload already in flight wins, and later requests, including pull-to-refresh, are
        // dropped.
        if (loading) return
        loading = true
        swipeRefresh.isRefreshing = true
        // Premium users get a different list of content groups. The same list drives both the
        // section refresh and the rows.
        val homeContents =
            if (PremiumStatus.isPremium()) AppSettings.get().flipboardTvHomeContents
            else AppSettings.get().flipboardTvHomeContentsNoSub
        val contentGuideObs = AppManager.instance.flapClient.getClient().getContentGuideConfig().subscribeOnIo()
        // Serialized so that pushes from any thread arrive one at a time. A PublishSubject keeps
        // no past values, so the zip below subscribes to it before the refresh starts.
        val sectionsSubject = PublishSubject.create<List<Section>>().toSerialized()
        // zip pairs the config with the sections list, so rows are built only after both have
        // arrived.
        val contentSectionObs = Observable.zip(contentGuideObs, sectionsSubject) { contentGuide, sections ->
            return@zip contentGuide to sections
        }
        contentSectionObs
            .observeOnMainThread()
            .doOnNext {
                // The first config group named premium supplies the sections for subhead groups;
                // without it, those groups add no rows.
                val premiumGroup = it.first.sections?.firstOrNull { group -> group.isGroup("premium") }
                adapter.submitContents(homeContents, it.second, premiumGroup?.sections)
            }
            .doFinally {
                // Runs on completion, error or disposal, so the spinner stops and later reloads
                // are allowed again.
                loading = false
                swipeRefresh.isRefreshing = false
            }
            .subscribe(EditionChangedEvent())
        // Only groups with a remote id resolved through getSectionById are refreshed, and the
        // results are pushed into sectionsSubject.
        homeContents.mapNotNull { item ->
            item.remoteId?.let { AppManager.instance.user.getSectionById(it) }
        }.also { sections ->
            FeedUpdater.refreshSectionsDefaults(
                sections, true,
                false, 30
            ,
                sectionFetchedSubject = sectionsSubject
            )
        }
    }

    private fun onRefresh() {
        reload()
    }

    private fun updateFollowingVisibility() {
        val followedSections = AppManager.instance.user.sections
        // Visible when any followed section passes isFollowingVisible; with no sections, the
        // button is hidden.
        followButton.visibility = if (followedSections.any { SectionUtils.isFollowingVisible(it) }) View.VISIBLE else View.GONE
    }

    /**
     * Implemented once in the constructor and passed to every holder the adapter creates.
     */
    interface ItemEventHandler {
        fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, itemView: View)
        fun onSectionLinkClick(sectionLink: ValidSectionLink)
    }
}
