/*
 * Shows a TvHomeView as the whole content of a non-interactive activity. Pause and resume are
 * forwarded to the view as onLeave and onNavigated, so the view is notified each time the screen
 * is left or shown again.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import tvhome.TvHomeView

class FlipboardTvActivity : FlipboardActivity() {

    override val nav: String
        get() = "flipboard_tv_home"

    private lateinit var flipboardTvPresenter: TvHomeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        interactive = false

        // The view exists only after onCreate, and onPause and onResume depend on this lateinit
        // having been set.
        flipboardTvPresenter = TvHomeView(this, true)
        setContentView(flipboardTvPresenter)
    }

    override fun onPause() {
        flipboardTvPresenter.onLeave()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        flipboardTvPresenter.onNavigated(null, null)
    }

    companion object {

        @JvmStatic
        fun launch(context: Context) {
            val intent = Intent(context, FlipboardTvActivity::class.java)
            context.startActivity(intent)
        }
    }
}
