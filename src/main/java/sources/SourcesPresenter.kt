package sources

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.android.util.BottomSheetUtil
import app.res3.StringRes
import flipboard.service.Section
import picker.SectionPicker

/**
 * The sources page of a new board: a row that opens the section search ([onAddSources]) and the list of sections picked so far;
 * tapping a picked section removes it. [onSourcesChanged] hears of every change.
 */
class SourcesPresenter(
    private val activity: Activity,
    private val onSourcesChanged: (List<Source>) -> Unit,
    private val onAddSources: (SourcesPresenter) -> Unit
) : SectionPicker {

    /** A picked section; its [sourceName] is what the board is created from */
    class Source(val section: Section) {
        fun sourceName(): String = section.remoteId
    }

    private val sources = ArrayList<Source>()
    private val padding = BottomSheetUtil.dpToPx(16f, activity)
    private val sourceList = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val rootView: View = ScrollView(activity).apply {
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply {
                text = activity.getString(StringRes.add_sources_row_title)
                setPadding(padding, padding, padding, 0)
                setOnClickListener { onAddSources(this@SourcesPresenter) }
            })
            addView(TextView(activity).apply {
                text = activity.getString(StringRes.add_sources_row_description)
                setPadding(padding, 0, padding, padding)
            })
            addView(sourceList)
        })
    }

    fun view(): View = rootView

    override fun select(section: Section) {
        if (sources.none { it.section.remoteId == section.remoteId }) {
            sources.add(Source(section))
            refresh()
        }
    }

    private fun remove(source: Source) {
        sources.remove(source)
        refresh()
    }

    private fun refresh() {
        sourceList.removeAllViews()
        for (source in sources) {
            sourceList.addView(TextView(activity).apply {
                text = source.section.displayTitle ?: source.sourceName()
                setPadding(padding, padding / 2, padding, padding / 2)
                setOnClickListener { remove(source) }
            })
        }
        onSourcesChanged(sources.toList())
    }
}
