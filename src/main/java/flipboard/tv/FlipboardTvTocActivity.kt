/*
 * Shows a table-of-contents screen limited to TV sections, with a header, a back button that
 * closes the activity, and no reordering or filter button. The list view and its state object are
 * both created lazily. The state comes from ViewModelProvider, so it is retained across
 * configuration changes. onCreate installs the view and reports where navigation came from, using
 * the extra that start puts on the intent.
 */
package flipboard.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.activities.ActivityViewModel
import app.toc.TocView
import app.toc.TocView.TocModel
import app.toc.TocView.SectionCategory
import app.toc.TocView.SortOrder
import app.ads2.SectionUtils
import app.res3.ColorIds
import app.android.util.getDrawableOrThrow
import androidx.lifecycle.ViewModelProvider

class FlipboardTvTocActivity : FlipboardActivity() {
    /**
     * Lazy so the view is built on first use in onCreate, when the activity can resolve resources
     * and the view model.
     */
    val tocView by lazy {
        TocView(this, viewModel, showHeader = true, onBackButtonClicked = { finish() },
                headerTitleIcon = getDrawableOrThrow(ColorIds.toc_icon),
                isReorderingEnabled = false, showFilterButton = false,
                sectionFilter = { SectionUtils.isTvSection(it) })
    }

    private val viewModel by lazy {
        ViewModelProvider(this).get(TocViewState::class.java)
    }

    override fun getUsageName() = "flipboard_tv_toc"

    override fun createViewModel(): ActivityViewModel = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(tocView.view)
        // Falls back to "unknown" when the activity was started without going through start.
        val navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        tocView.onNavigated(fromSectionId = null, navFrom = navFrom)
    }

    /**
     * Holds the list's filter state, starting with all categories, empty search text and the
     * user-defined sort order.
     */
    class TocViewState : ActivityViewModel(), TocModel {
        override var category: SectionCategory = SectionCategory.ALL
        override var searchText: CharSequence = ""
        private var isFilterActive = false

        override fun canReorder() = false

        override fun setFilterActive(active: Boolean) {
            isFilterActive = active
        }

        override var sortOrder: SortOrder = SortOrder.USER_DEFINED
    }

    companion object {
        fun start(context: Context, navFrom: String) {
            val intent = Intent(context, FlipboardTvTocActivity::class.java)
            // The key must match the one read in onCreate.
            intent.putExtra("extra_nav_from", navFrom)
            context.startActivity(intent)
        }
    }
}
