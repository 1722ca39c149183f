/*
 * Controls a failure panel inside the given view. The title, subtitle and action views are looked
 * up once at construction and throw if any is missing. show chooses the logged-in or logged-out
 * text pair and then makes the panel visible, while hide only sets it to GONE.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView
import flipboard.gui.lazyString as bindLazyView
import flipboard.service.FlipboardManager
import app.res3.IdRes
import app.res3.StringRes

/**
 * Shows a loading failure message with an action button; the texts depend on whether the user
 * is logged in.
 */
internal class LoadingFailedViewHolder(
    private val itemView: View, onActionClick: (View) -> Unit
) {
    private val loggedOutTitle: String by itemView.bindLazyView(StringRes.loading_failed_logged_out_title)
    private val loggedOutSubtitle: String by itemView.bindLazyView(StringRes.loading_failed_logged_out_subtitle)
    private val loggedInTitle: String by itemView.bindLazyView(StringRes.loading_failed_logged_in_title)
    private val loggedInSubtitle: String by itemView.bindLazyView(StringRes.loading_failed_logged_in_subtitle)

    private val titleView: TextView = itemView.findViewById(IdRes.loading_failed_title)!!
    private val subtitleView: TextView = itemView.findViewById(IdRes.loading_failed_subtitle)!!
    private val actionButton: View = itemView.findViewById(IdRes.loading_failed_action_button)!!

    init {
        actionButton.setOnClickListener { onActionClick(it) }
    }

    fun hide() {
        itemView.visibility = View.GONE
    }

    fun show() {
        // Login state is read on every call, so a later show reflects a user who logged in or out
        // after this holder was built.
        if (FlipboardManager.instance.user.isLoggedIn()) {
            titleView.text = loggedInTitle
            subtitleView.text = loggedInSubtitle
        } else {
            titleView.text = loggedOutTitle
            subtitleView.text = loggedOutSubtitle
        }
        itemView.visibility = View.VISIBLE
    }
}
