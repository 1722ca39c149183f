/*
 * Shows a magazine cover header made of an image, a title, a subtitle, contributor names and up to
 * four profile metrics. bind fills the views from a MagazineSectionCoverPackageItem and stores its
 * cover item. The section-event stream, subscribed when the view is attached, uses that stored
 * item to filter events and recompute contributors, so bind has to run before any matching event
 * arrives. Metrics come from the cached commentary unless it is missing or shouldFetchActivity
 * asks for a refresh; in that case they are fetched and applied through the main-thread helper.
 * Tapping the author line opens the magazine cover through the action handler.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.android.util.getThemeDataValue
import app.android.util.observeOnMainThread
import app.android.util.setTextOrHide
import app.ads2.ImageManager
import app.ads2.SectionActions
import app.ads2.bindTo
import app.ads2.joinAuthorNames
import app.model.Contributor
import app.res.R
import events.EditionChangedEvent
import listeners.ActiveStateListener
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.SectionCoverItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.Section.SectionEvent

class MagazineHeaderViewHolder(
        parent: ViewGroup,
        private val actionHandler: SectionActions)
    : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_magazine, parent, false)), ActiveStateListener {

    private val imageContainer: View = itemView.findViewById(R.id.feed_header_magazine_image_container)
    private val image: FLMediaView = itemView.findViewById(R.id.feed_header_magazine_image)
    private val titleView: TextView = itemView.findViewById(R.id.feed_header_magazine_title)
    private val authorView: TextView = itemView.findViewById(R.id.feed_header_magazine_author)
    private val subtitleView: TextView = itemView.findViewById(R.id.feed_header_magazine_subtitle)
    private val metricBar: MetricBar = itemView.findViewById(R.id.feed_header_magazine_metric_bar)

    /**
     * Set in bind and read by isSameSection and contributorsFor; reading it before the first bind
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var coverItem: SectionCoverItem<FeedItem>

    init {
        // Unselected metric labels take the theme's primary text color.
        metricBar.unselectedTextColor = getThemeDataValue(itemView.context, R.attr.textColorPrimary)
        authorView.setOnClickListener(::onHeaderClick)
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View) { }

            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made on each attach. Only SectionUpdated events for the
                // cover's section pass the filter, and equal events in a row are dropped.
                // Contributors are computed before the switch to the main thread, where the author
                // line is redrawn.
                val observable = Section.sectionEventsBus.events()
                        .filter(::isSameSection)
                        .distinctUntilChanged()
                        .map(::contributorsFor)
                        .observeOnMainThread()
                        .doOnNext(::showContributors)
                        .bindTo(itemView)
                observable.subscribe(EditionChangedEvent())
            }
        })
    }

    private fun onHeaderClick(view: View) {
        actionHandler.openMagazineCover()
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Smart cast: any other PackageItem type throws ClassCastException here.
        packageItem as MagazineSectionCoverPackageItem
        coverItem = packageItem.coverItem
        val context = itemView.context
        val imageUrl = packageItem.imageUrl

        // The container is hidden when the item hides its image or has no URL; otherwise a failed
        // load swaps in the error drawable.
        if (!packageItem.isImageHidden && null != imageUrl) {
            imageContainer.visibility = View.VISIBLE
            ImageManager.with(context).load(imageUrl)
                    .intoView(image)
                    .bindTo(itemView)
                    .observeOnMainThread()
                    .doOnError(::showErrorImage)
                    .subscribe(EditionChangedEvent())
        } else {
            imageContainer.visibility = View.GONE
        }

        titleView.text = packageItem.title
        subtitleView.setTextOrHide(packageItem.subtitle)
        val sectionCoverItem = coverItem.legacyItem

        val contributors = SectionCoverUtil.getContributors(section, coverItem.legacyItem)
        authorView.setTextOrHide(contributors.joinAuthorNames(context))

        val profileMetrics = sectionCoverItem.commentary.profileMetrics
        // Commentary is fetched when no metrics are cached or shouldFetchActivity is true for the
        // current time. With no activity id, nothing is fetched and the bar keeps whatever it
        // showed before.
        if (null == profileMetrics || sectionCoverItem.shouldFetchActivity(System.currentTimeMillis())) {
            sectionCoverItem.itemActivityId?.let {
                // Only a result that carries profile metrics updates the bar, through
                // runOnMainOrPost.
                FlipboardManager.instance.fetchCommentaryById(listOf(it)) { result ->
                    result.profileMetrics?.let { metrics ->
                        FlipboardManager.instance.runOnMainOrPost {
                            setMetrics(metrics)
                        }
                    }
                }
            }
        } else {
            setMetrics(profileMetrics)
        }
    }

    private fun isSameSection(sectionEvent: SectionEvent): Boolean {
        // Only SectionUpdated events whose section remoteId equals the cover's sectionId match;
        // every other event type is ignored.
        return when (sectionEvent) {
            is SectionEvent.SectionUpdated -> sectionEvent.section.remoteId == coverItem.sectionId
            else -> false
        }
    }

    private fun contributorsFor(sectionEvent: SectionEvent): List<Contributor> {
        return SectionCoverUtil.getContributors(sectionEvent.section, coverItem.legacyItem)
    }

    private fun showContributors(contributors: List<Contributor>) {
        authorView.setTextOrHide(contributors.joinAuthorNames(itemView.context))
    }

    // Shows at most the first four metrics.
    private fun setMetrics(metrics: List<Metric>) {
        // Six metrics give subList(0, 4), two give subList(0, 2), and an empty list gives an empty
        // sublist.
        metricBar.setMetrics(metrics.subList(0, Math.min(4, metrics.size))) { false }
    }

    private fun showErrorImage(throwable: Throwable) {
        image.setImageResource(R.drawable.image_error)
    }
}
