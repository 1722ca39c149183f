/*
 * Shows the view history screen, with the activity acting as a thin shell around a presenter.
 * start passes the caller's origin as an intent extra, and onCreate reads it back to build the
 * presenter from the history section, a lazily obtained view model and that origin. The lifecycle
 * callbacks then forward to the presenter: it is made active on create and resume, inactive on
 * pause, and destroyed after the activity's own teardown.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.viewhistory.HomeCarouselActivity2
import app.viewhistory.ViewHistoryHelper
import app.viewhistory.ViewHistoryPresenter
import flipboard.activities.FlipboardActivity

class ViewHistoryActivity : FlipboardActivity() {
    /**
     * Resolves the view model through a ViewModelProvider scoped to this activity, so repeated
     * calls return the same instance for the activity's lifetime.
     */
    private class ViewModelInitializer(private val activity: FragmentActivity) : () -> HomeCarouselActivity2 {
        override fun invoke(): HomeCarouselActivity2 {
            return ViewModelProvider(activity).get(HomeCarouselActivity2::class.java)
        }
    }

    companion object {
        fun start(context: Context, navFrom: String) {
            val intent = Intent(context, ViewHistoryActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            context.startActivity(intent)
        }
    }

    /**
     * Lazy, so the provider is first queried when onCreate or createViewModel reads it; both read
     * this same instance.
     */
    private val viewModel by lazy(ViewModelInitializer(this))
    private val historyViewModel: HomeCarouselActivity2
        get() = viewModel
    private lateinit var presenter: ViewHistoryPresenter

    override fun onBackPressed() {
        // While search is active the press is consumed without calling super, so the activity
        // stays open.
        if (!presenter.isSearchActive) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to "unknown" when the activity was started without the extra, for example not
        // through start.
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        // presenter is lateinit and every later override reads it, so it must be assigned here
        // before setContentView or any presenter call.
        presenter = ViewHistoryPresenter(
            this,
            ViewHistoryHelper.getViewHistorySection(this),
            historyViewModel,
            navFrom
        )
        setBottomSheetEnabled(true)
        setContentView(presenter.contentView)
        presenter.onCreate(savedInstanceState)
        presenter.setActive(true, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        presenter.setActive(false, true)
    }

    override fun onResume() {
        super.onResume()
        presenter.setActive(true, true)
    }

    override fun createViewModel(): HomeCarouselActivity2 {
        return historyViewModel
    }

    override fun getPageName(): String {
        return "view_history"
    }
}
