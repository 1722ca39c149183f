/*
 * Shows a horizontal row of metric items, one per metric type, each displaying a name and a value.
 * `metricViews` maps type to item and is kept in step with the child views by add and remove. The
 * selection lives in `selectedMetric`. It changes only when the `selectableMetric` predicate
 * accepts a type, and each item shows it through its overridden `setSelected`, which swaps the
 * text colours. Clicking an item selects it if allowed and always notifies
 * `onMetricClickListener`. `metricDisplayName` supplies singular or plural labels for integer
 * updates.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.Metric
import resources.AttrIds
import resources.DrawableIds
import app.res3.IdRes
import resources.LayoutIds
import app.android.util.getThemeDataValue

class MetricBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private var selectedMetric: String? = null
    private val metricViews: MutableMap<String, MetricItemView> = mutableMapOf()
    /**
     * The default rejects every type, so nothing can be selected until `setMetrics` or a caller
     * installs a predicate.
     */
    var selectableMetric: (String?) -> Boolean = { false }

    /**
     * Both colours are read from the theme once; changing them later affects only items whose
     * selected state is set afterwards.
     */
    var selectedTextColor = context.getThemeDataValue(AttrIds.selectedTextColor)

    var unselectedTextColor = context.getThemeDataValue(AttrIds.unselectedTextColor)

    var onMetricClickListener: ((String) -> Unit)? = null

    init {
        orientation = LinearLayout.HORIZONTAL
    }

    /**
     * Inner class so items can read the bar's colours, predicate, current selection and click
     * listener.
     */
    private inner class MetricItemView constructor(context: Context) : LinearLayout(context) {
        private val nameTextView by bindView<TextView>(IdRes.metric_item_name)
        private val valueTextView by bindView<TextView>(IdRes.metric_item_value)

        init {
            LayoutInflater.from(context).inflate(LayoutIds.metric_item, this)
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(DrawableIds.metric_item_background)
        }

        fun setValues(name: String?, value: String?) {
            nameTextView.text = name
            valueTextView.text = value
        }

        fun setMetricType(type: String) {
            setOnClickListener {
                // A non-selectable type still reports its click to the listener; it just does not
                // become selected.
                if (selectableMetric(type)) {
                    this@MetricBar.setSelectedMetric(type)
                    isSelected = true
                }

                onMetricClickListener?.invoke(type)
            }

            // A newly created item starts highlighted only if it matches the bar's current
            // selection.
            isSelected = type == selectedMetric
        }

        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            val textColor = if (selected) {
                selectedTextColor
            } else {
                unselectedTextColor
            }

            nameTextView.setTextColor(textColor)
            valueTextView.setTextColor(textColor)
        }
    }

    fun addMetricView(metric: Metric, showMetricAtStart: Boolean = false): View? {
        // A type already present is ignored: the existing item keeps its old values and null is
        // returned.
        if (!metricViews.containsKey(metric.type)) {
            val metricItem = MetricItemView(context)
            metricItem.setMetricType(metric.type)
            metricItem.setValues(metric.displayName, metric.value)
            if (showMetricAtStart) {
                // Index 0 puts the item first in the row; otherwise it is appended.
                addView(metricItem, 0)
            } else {
                addView(metricItem)
            }
            metricViews[metric.type] = metricItem
            return metricItem
        }

        return null
    }

    fun addMetric(metric: Metric): View? {
        return addMetricView(metric)
    }

    fun removeMetric(metricType: String) {
        // Unknown types are a no-op; the map entry is removed along with the view so a later add
        // can recreate it.
        if (metricViews.containsKey(metricType)) {
            val metricView = metricViews[metricType]
            removeView(metricView)
            metricViews.remove(metricType)
        }
    }

    fun setSelectedMetric(metricType: String?) {
        // The predicate also sees null. If it accepts, every item is recoloured; a null selection
        // leaves all of them unselected.
        if (selectableMetric(metricType)) {
            selectedMetric = metricType
            metricViews.forEach { (type, view) ->
                view.isSelected = metricType == type
            }
        }
    }

    fun getSelectedMetric(): String? {
        return selectedMetric
    }

    fun setMetrics(metrics: List<Metric>, isSelectableMetric: (String?) -> Boolean) {
        // The predicate is set before items are created, so their click handlers use it. Existing
        // items stay, and any type already shown is skipped.
        selectableMetric = isSelectableMetric
        metrics.forEach { metric ->
            addMetricView(metric)
        }
    }

    fun updateMetric(metric: Metric, canHideWhenEmpty: Boolean = false) {
        // Only updates an item that already exists; unknown types are ignored rather than added.
        val metricView = metricViews[metric.type]
        if (metricView != null) {
            metricView.setValues(metric.displayName, metric.value)
            // Hidden only when hiding is allowed and the raw count is not positive. E.g. raw 0
            // with `canHideWhenEmpty` true gives GONE; with false it stays VISIBLE.
            metricView.visibility = if (!canHideWhenEmpty || metric.raw > 0) View.VISIBLE else View.GONE
        }
    }

    fun updateMetricValue(metricType: String, value: Int, canHideWhenEmpty: Boolean = false) {
        val metricView = metricViews[metricType]
        if (metricView != null) {
            // Label comes from `metricDisplayName`; e.g. followers with value 1 shows "follower"
            // and "1".
            metricView.setValues(metricDisplayName(metricType, value), value.toString())
            metricView.visibility = if (!canHideWhenEmpty || value > 0) View.VISIBLE else View.GONE
        }
    }
}

/** The label shown under a metric's [value]: the singular or plural noun for [metricType]. */
internal fun metricDisplayName(metricType: String, value: Int): String {
    // Unrecognised types use the type string itself for both forms; following is the same in both.
    val (singular, plural) = when (metricType) {
        Metric.TYPE_ARTICLES -> "article" to "articles"
        Metric.TYPE_CONTRIBUTORS -> "contributor" to "contributors"
        Metric.TYPE_VIDEOS -> "video" to "videos"
        Metric.TYPE_FOLLOWING -> "following" to "following"
        Metric.TYPE_FOLLOWERS -> "follower" to "followers"
        Metric.TYPE_FAVORITE -> "favorite" to "favorites"
        Metric.TYPE_MAGAZINE_COUNT -> "magazine" to "magazines"
        Metric.TYPE_STORYBOARD_COUNT -> "storyboard" to "storyboards"
        else -> metricType to metricType
    }
    // Only exactly 1 is singular, so 0 and negatives take the plural, e.g. "0 articles".
    return if (value == 1) singular else plural
}
