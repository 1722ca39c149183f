/*
 * Fills a topic feed header with the title, the follower count and an optional subsections bar.
 * bind shows the bar only when the item has subsections, and connects selection to the action
 * handler and the shared bar state. The commerce header view follows the item's flag. Title and
 * followers come from the item's parent section when it is set and from the bound section
 * otherwise, and the follower count keeps updating from that section's metric stream.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.android.util.observeOnMainThread
import app.android.util.setTextOrHide
import app.ads2.SectionActions
import app.ads2.bindTo
import app.ads2.prependSmallHash
import app.res.R
import events.EditionChangedEvent
import app.util.Optional as FranchiseMeta
import app.quaravan.QuaraVanView
import listeners.ActiveStateListener
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.Metric
import flipboard.service.Section
import flipboard.space.QuaraVanSubsectionsBar

class TopicHeaderViewHolder(
        parent: ViewGroup,
        private val subsectionsBarState: QuaraVanView.StateHolder?,
        private val actionHandler: SectionActions)
    : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_topic, parent, false)), ActiveStateListener {
    private val titleView: TextView = itemView.findViewById(R.id.feed_header_topic_title)
    private val followersCountView: TextView = itemView.findViewById(R.id.feed_header_topic_followers_count)
    private val subsectionsBar: QuaraVanSubsectionsBar = itemView.findViewById(R.id.feed_header_topic_subsections_bar)

    override fun bind(packageItem: PackageItem, section: Section) {
        packageItem as FeedHeaderTopicItem

        val subsections = packageItem.subsections
        // Null and empty subsection lists both hide the bar.
        if (!subsections.isNullOrEmpty()) {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.bindSubsections(subsections, section.remoteId, subsectionsBarState, actionHandler::selectSubsection)
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }
        subsectionsBar.setHeaderViewVisible(packageItem.isCommerceSection)

        val sectionForHeader = packageItem.parentSection?: section
        titleView.text = sectionForHeader.displayTitle?.prependSmallHash()
        // A new subscription is made on every bind; the text is formatted before the switch to the
        // main thread.
        sectionForHeader.observeMetric("follower")
                .map(::formatFollowersText)
                .observeOnMainThread()
                .doOnNext(::showFollowersCount)
                .bindTo(itemView)
                .subscribe(EditionChangedEvent())
    }

    /**
     * An absent metric becomes an empty string, which showFollowersCount passes to setTextOrHide.
     */
    private fun formatFollowersText(metric: FranchiseMeta<Metric>) =
            metric.value?.let {
                SectionCoverUtil.formatMetric(itemView.context, it)
            }?: ""

    private fun showFollowersCount(text: String) = followersCountView.setTextOrHide(text)
}
