/*
 * Shows a profile header and a metric bar for a section. The follower count goes into the header,
 * and up to four other metrics go into the bar. bind fills the header and shows a placeholder
 * metric at once. It then subscribes to the section's sidebar groups, and the first group that has
 * metrics replaces the placeholder. The subscription is tied to the item view's lifetime through
 * bindToView.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.ViewGroup
import app.ads2.SectionActions
import app.ads2.bindToView
import app.android.util.MessageFormatter
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import events.EditionChangedEvent
import listeners.ActiveStateListener
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.service.Section

class ProfileHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) :
    ItemViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(StringIds.feed_header_profile, parent, false)
    ), ActiveStateListener {

    private val headerView: ProfileHeaderView
    private val metricBar: MetricBar

    init {
        headerView = itemView.findViewById<ProfileHeaderView>(IdRes.feed_header_profile_header)
        // Tapping the header's follower count is reported as the "follower" metric, the same as a
        // bar tap on that type.
        headerView.setOnFollowersClickListener { actionHandler.onMetricClicked("follower") }
        metricBar = itemView.findViewById<MetricBar>(IdRes.feed_header_profile_metric_bar)
        metricBar.onMetricClickListener = { metricType -> actionHandler.onMetricClicked(metricType) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        headerView.updateFromSection(section)
        // The placeholder stays if no sidebar group ever has metrics, because bindSidebarGroups
        // returns early then.
        metricBar.updateMetric(Metric("placeholder", "", 0, ""))
        section.observeSidebarGroups().doOnNext(this::bindSidebarGroups).bindToView(itemView).subscribe(
            EditionChangedEvent()
        )
    }

    private fun bindSidebarGroups(sidebarGroups: List<SidebarGroup>) {
        val metrics: List<Metric> = sidebarGroups
            .firstOrNull { sidebarGroup -> sidebarGroup.metrics != null }
            ?.metrics ?: return
        // Metrics [follower, articles, magazines, likes, views, shares] put the follower value in
        // the header and show articles, magazines, likes and views in the bar, since take(4) drops
        // shares.
        metricBar.removeMetric("placeholder")
        metricBar.setMetrics(
            // The follower metric goes into the header instead of the metric bar
            metrics.asSequence().filterNot { metric: Metric ->
                val isFollower = metric.type == "follower"
                // Writing the header from inside the filter relies on the sequence running once,
                // when toList is called.
                if (isFollower) {
                    headerView.setFollowersCount(
                        MessageFormatter.format(
                            itemView.resources.getString(StringRes.followers_count_format),
                            metric.value
                        )
                    )
                }
                isFollower
            }
                .take(4)
                .toList(),
            { metricType -> "articles" == metricType }
        )
        // The bar starts with "articles" selected, matching the predicate passed to setMetrics.
        metricBar.setSelectedMetric("articles")
    }

}
