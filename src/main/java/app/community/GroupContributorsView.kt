/*
 * Builds the group contributors screen: a title and description line from the section, plus a
 * tabbed pager whose member and expert lists fill page by page from the API. The description is
 * computed from sidebar groups on a computation thread and set on the main thread. When the
 * section has a join target, both lists load at construction. The adapter's bottom-reached
 * callbacks then request later pages using the page key stored from the previous response.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ads2.bindToView
import app.android.util.MessageFormatter
import app.android.util.observeOnComputation
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import events.EditionChangedEvent
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.community.GroupMemberViewPager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicBoolean

class GroupContributorsView(
        private val activity: FlipboardActivity,
        private val section: Section
) {

    /**
     * Inflated with a null parent, so layout params on the XML root are not applied.
     */
    val contentView: View = LayoutInflater.from(activity).inflate(StringIds.group_contributors, null)
    private val titleView: TextView = contentView.findViewById<TextView>(IdRes.group_contributors_title)!!
    private val descriptionView: TextView = contentView.findViewById<TextView>(IdRes.group_contributors_description)!!
    private val tabLayout: TabLayout = contentView.findViewById<TabLayout>(IdRes.group_contributors_tab)!!
    private val viewPager: GroupMemberViewPager = contentView.findViewById<GroupMemberViewPager>(IdRes.group_contributors_view_pager)!!

    /**
     * Cursor for the experts list; null until an expert response supplies one.
     */
    private var pageKey: String? = null
    /**
     * Cursor for the members list; null until a member response supplies one.
     */
    private var memberPageKey: String? = null

    private val adapter = CommunityPagerAdapter(activity, section)
    // Keep a single request per list in flight; cleared when the request ends
    private val firstPageLoading = AtomicBoolean(false)
    private val pageLoading = AtomicBoolean(false)

    init {
        // Tablets cannot swipe between the tabs.
        viewPager.disableSwipe = FlipboardManager.instance.isTabletDevice
        titleView.text = section.displayTitle
        Observable.just(section.sidebarGroups)
                .observeOnComputation()
                .map {
                    // Keeps only groups with usage "magazines", at least one "sidebar" render hint
                    // and non-null items.
                    it.filter { franchiseListItem ->
                        franchiseListItem.usageType == "magazines"
                                && franchiseListItem.renderHints.any { renderHint ->
                            renderHint.type == "sidebar"
                        }
                                && franchiseListItem.items != null
                    }
                }
                .observeOnMainThread()
                .doOnNext {
                    // Takes the first remaining group that has metrics. The count is the raw value
                    // of its "contributors" metric, or 0 when there is no such group or metric.
                    val group = it.firstOrNull {
                        it.metrics != null
                    }
                    val contributorsCount = group?.metrics?.firstOrNull {
                        it.type == "contributors"
                    }?.raw ?: 0

                    val builder = StringBuilder()

                    // With 12 contributors the line reads the formatted count, the separator, then
                    // the author description; with 0 it is only the description.
                    if (contributorsCount > 0) {
                        val subscribersCountString = activity.resources.getString(StringRes.group_contributors_count)
                        val subscribersCountStringValue = MessageFormatter.format(subscribersCountString, contributorsCount)
                        val twoCharacterSeprator = activity.resources.getString(StringRes.inline_activity_separator)
                        builder.append(subscribersCountStringValue)
                        builder.append(twoCharacterSeprator)
                    }
                    // append returns the builder itself, so the whole built line becomes the text.
                    descriptionView.text = builder.append(section.meta.authorDescription)
                }.subscribe()
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        section.meta.joinTarget?.run {
            // Both keys are still null here, so each initial request asks for the first page.
            fetchFirstPage(this, memberPageKey)
            fetchNextPage(this, pageKey)
            // A later member page is requested only if the last response returned a key; a null
            // key stops further member requests.
            adapter.setOnMembersBottomReached{
                memberPageKey?.let {
                    fetchFirstPage(this, it)
                }
            }

            adapter.setOnExpertsBottomReached {
                pageKey?.let {
                    fetchNextPage(this, it)
                }
            }
        }
    }

    private fun fetchNextPage(slug: String, key: String?) {
        // Only one caller gets through until doFinally resets the flag. doFinally also runs on
        // error or disposal, so a failed load does not block later ones.
        if (pageLoading.compareAndSet(false, true)) {
            // Asks for 50 experts per page.
            FlipboardManager.instance.flapClient.api.getExpertMembers(slug, 50, key)
                    .subscribeOnIo()
                    .bindToView(contentView)
                    .observeOnMainThread()
                    .doOnNext {
                        adapter.setExperts(it.contributors)
                        // Stored after handing the page to the adapter, so the next bottom-reached
                        // call continues from this response.
                        pageKey = it.pageKey
                    }
                    .doFinally {
                        pageLoading.set(false)
                    }
                    .subscribe(EditionChangedEvent())
        }
    }

    private fun fetchFirstPage(slug: String, key: String?) {
        // Same guard as the expert list, but with its own flag, so a members load and an experts
        // load can run at the same time.
        if (firstPageLoading.compareAndSet(false, true)) {
            FlipboardManager.instance.flapClient.api.getCommunityMembersPage(slug, 50, key)
                    .subscribeOnIo()
                    .bindToView(contentView)
                    .observeOnMainThread()
                    .doOnNext {
                        adapter.setMembers(it.contributors)
                        memberPageKey = it.pageKey
                    }
                    .doFinally {
                        firstPageLoading.set(false)
                    }
                    .subscribe(EditionChangedEvent())
        }
    }
}
