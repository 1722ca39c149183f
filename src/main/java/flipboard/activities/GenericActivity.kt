/*
 * Hosts one of two form presenters, chosen by an int extra. createIntent and start store the type;
 * onCreate maps 1 to ChangeEmailForm and 0 to UpdatePasswordForm, picks a layout with or without a
 * toolbar, and adds the presenter's view into generic_activity_content. The chosen presenter also
 * supplies the nav page id and receives activity results.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import flipboard.gui.actionbar.FLToolbar
import app.ads2.CrashReporter
import flipboard.app.R

class GenericActivity : FlipboardActivity() {
    private var presenter: Presenter? = null

    /**
     * Falls back to a fixed id while no presenter is set or when getPageId returns null.
     */
    override val nav: String
        get() = presenter?.getPageId() ?: "unknown_generic"

    /**
     * By default, presenters are translucent and have a toolbar; only title, view, result handling
     * and page id must be supplied.
     */
    interface Presenter {
        fun getTitle(): String
        fun createView(): View
        fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?)
        fun isTranslucent(): Boolean = true
        fun hasToolbar(): Boolean = true
        fun getPageId(): String?
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult2(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intExtra = intent.getIntExtra("extra_type", -1)
        // Any other value, including -1 when the extra is missing, records an exception and
        // finishes before any content view is set.
        val presenter: Presenter = when (intExtra) {
            1 -> ChangeEmailForm(this)
            0 -> UpdatePasswordForm(this)
            else -> {
                CrashReporter.recordException(IllegalArgumentException("Invalid presenter type for GenericActivity"))
                finish()
                return
            }
        }
        this.presenter = presenter
        if (presenter.hasToolbar()) {
            setContentView(R.layout.activity_generic_with_toolbar)
            val flToolbar = findViewById<FLToolbar>(R.id.toolbar)
            setupToolbar(flToolbar)
            val title = presenter.getTitle()
            // A blank title leaves the toolbar title as the layout defines it.
            if (!title.isBlank()) {
                flToolbar.setTitle(title)
            }
        } else {
            setContentView(R.layout.activity_generic)
        }
        interactive = presenter.isTranslucent()
        // Both layouts must contain generic_activity_content, since the presenter's view is always
        // added there.
        findViewById<ViewGroup>(R.id.generic_activity_content).addView(presenter.createView())
    }

    companion object {

        fun createIntent(context: Context, type: Int): Intent =
            Intent(context, GenericActivity::class.java).apply {
                putExtra("extra_type", type)
            }

        fun start(context: Context, type: Int) {
            context.startActivity(createIntent(context, type))
        }
    }
}
