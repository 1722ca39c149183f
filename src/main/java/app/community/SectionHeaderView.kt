/*
 * Header for a section showing its title, author description, background image and a metric bar.
 * bindSection sets the text and image directly. It then filters the section's sidebar groups on
 * the computation scheduler and, back on the main thread, gives the metrics of the first kept
 * group that has any to the metric bar. Tapping the contributors metric opens the all-members
 * screen for signed-in users.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.board.SectionNavigation
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import res.R
import app.android.util.getColorCompat
import app.android.util.observeOnComputation
import app.android.util.observeOnMainThread
import app.android.util.setTextOrHide
import app.ads2.ImageManager
import app.ads2.findActivity

class SectionHeaderView(context: Context) : FrameLayout(context) {
    private val titleTextView by bindView<TextView>(R.id.section_header_title)
    private val subtitleTextView by bindView<TextView>(R.id.section_header_subtitle)
    private val backgroundImageView by bindView<FLMediaView>(R.id.section_header_background)
    private val metricBar by bindView<MetricBar>(R.id.section_header_metric_bar)

    init {
        // The layout is inflated into this view before any bound child view is used below. On
        // tablets the title gets the section_header_top_margin dimension as its top margin, and on
        // other devices 0.
        LayoutInflater.from(context).inflate(R.layout.community_section_header, this)
        (titleTextView.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                if (FlipboardManager.instance.isTabletDevice)
                    resources.getDimensionPixelOffset(R.dimen.section_header_top_margin) else 0
        // Selected and unselected metric text share one color, so selection does not change the
        // text color.
        metricBar.selectedTextColor = context.getColorCompat(R.color.section_header_metric_text)
        metricBar.unselectedTextColor = context.getColorCompat(R.color.section_header_metric_text)
    }

    fun bindSection(section: Section) {
        titleTextView.setTextOrHide(section.displayTitle)
        subtitleTextView.setTextOrHide(section.meta.authorDescription)

        section.imageUrl?.let { url ->
            ImageManager.with(context).load(url).into(backgroundImageView)
        }

        Observable.just(section.sidebarGroups)
                .observeOnComputation()
                .map { sidebarGroups ->
                    sidebarGroups.filter {
                        // A group is kept only if its usageType is magazines, at least one render
                        // hint has type sidebar, and items is not null.
                        it.usageType == "magazines" && it.renderHints.any { it.type == "sidebar" } && it.items != null
                    }
                }
                .observeOnMainThread()
                .doOnNext { sidebarGroups ->
                    updateMetricBar(this, sidebarGroups)
                }.subscribe()

        metricBar.onMetricClickListener = { metricType ->
            if (!FlipboardManager.instance.currentUser.isAnonymous() && metricType == "contributors") {
                // Reached only for a non-anonymous user tapping the contributors metric; other
                // metric types and anonymous users do nothing.
                SectionNavigation.openViewAllMembers(this.findActivity(), section, "layout")
            }
        }
    }

    /**
     * Returns false for every metric type; it is passed together with the metrics to setMetrics.
     */
    internal object NoMetricFilter : (String?) -> Boolean {
        override fun invoke(metricType: String?): Boolean {
            return false
        }
    }

    companion object {
        /**
         * Groups with null or empty metrics are skipped; if no group has metrics, including when
         * the list is empty, the bar is left as it was.
         */
        private fun updateMetricBar(sectionHeaderView: SectionHeaderView, sidebarGroups: List<SidebarGroup>) {
            sidebarGroups.firstOrNull {
                !it.metrics.isNullOrEmpty()
            }?.let { sidebarGroup ->
                sectionHeaderView.metricBar.setMetrics(sidebarGroup.metrics, NoMetricFilter)
            }
        }
    }
}
