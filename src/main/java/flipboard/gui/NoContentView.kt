/*
 * Shows a placeholder for a section with nothing to show; setLoading picks its title, subtitle,
 * spinner and action button from the connection state and the section's style and contents. The
 * ItemView members do nothing: bind ignores its arguments and getItem returns null. The lateinit
 * section must therefore be assigned directly before setLoading runs. Each button listener goes to
 * a private handler: one opens the user's flip feed profile, one starts the mute screen and
 * refreshes the section when it returns, and one opens the magazine board for the section.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.findActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.board.MagazineActions
import flipboard.gui.section.item.ItemView
import flipboard.gui.section.removeFromPromptList
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityIntents
import resources.DimenRes
import app.res3.IdRes
import app.res3.StringRes

/**
 * An empty item view presented for sections that have no content, an ideal stand-in for articles,
 * lists, etc that don't load or have no items to display. Is usually presented with a button for
 * discovery or exploration.
 */
class NoContentView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), ItemView {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException; setLoading
     * reads it once it is past the loading branch, and so do the click handlers.
     */
    lateinit var section: Section

    override fun setActionClickListener(index: Int, onClickListener: OnClickListener) {}
    override fun onPageOffsetChange(offset: Int): Boolean { return false }
    override fun getItem(): FeedItem? = null
    fun isInteractive(): Boolean { return false  }

    override fun bind(nextSection: Section?, section: Section, item: FeedItem) {}

    /**
     * Ignores resultCode and data, so any return from the mute screen, including a cancel,
     * refreshes the section.
     */
    private fun onMuteResult(resultCode: Int, data: Intent?, requestCode: Int) {
        FeedUpdater.refreshSectionDefaults(section, false, false)
    }

    override fun getView(): View = this

    private fun openFlipFeed(v: View) {
        ActivityIntents.openProfile(context, FlipboardManager.instance.user.uid, "flip_feed")
    }

    /**
     * The view's context has to be a FlipboardActivity, or the cast throws; the callback reorders
     * its arguments into onMuteResult's parameter order.
     */
    private fun startMuteActivity(v: View) {
        (context as FlipboardActivity).startActivityForResultWithCallback(Intent(context, MuteActivity::class.java), 4354) { requestCode, resultCode, data -> onMuteResult(resultCode, data, requestCode) }
    }

    /**
     * Opens the board, logs the view, then passes the section's remote id to removeFromPromptList.
     */
    private fun subscribeToSection(v: View) {
        MagazineActions.openBoardForSection(findActivity(), section)
        MagazineActions.logMagazineViewed(section)
        removeFromPromptList(section.remoteId)
    }

    fun setLoading(loading: Boolean) {
        val titleTextView = findViewById<TextView>(IdRes.no_content_text)
        val textView = findViewById<TextView>(IdRes.no_content_subtitle)
        val loadingIndicator = findViewById<View>(IdRes.no_content_busy)
        val button = findViewById<FLButton>(IdRes.no_content_button)
        // No connection takes priority over loading; this branch only changes the title and hides
        // the spinner, so the subtitle and button keep their earlier visibility.
        if (!FlipboardManager.instance.syncManager.isConnected()) {
            titleTextView.setText(StringRes.no_connection)
            loadingIndicator.visibility = GONE
        } else if (loading) {
            // The button's visibility is left as it was while loading.
            titleTextView.setText(StringRes.drawer_item_loading)
            textView.visibility = GONE
            loadingIndicator.visibility = VISIBLE
        } else {
            // The first matching case wins; for example, a magazine the user owns that has visible
            // non-cover items gets the mute prompt, not the add prompt.
            when {
                // The subtitle's visibility is not touched here.
                section.hasStyle("sharedWithYou") -> {
                    titleTextView.setText(StringRes.coverstories_shared_with_you_description)
                    button.visibility = GONE
                }
                section.hasStyle("flipsByFriends") -> {
                    titleTextView.setText(StringRes.empty_searchresults_headline)
                    textView.visibility = GONE
                    button.visibility = VISIBLE
                    button.setText(StringRes.flips_element_footerbar_sectionheader)
                    button.setOnClickListener(OnClickListener(this::openFlipFeed))
                }
                section.hasVisibleNonCoverItems() -> {
                    titleTextView.setText(StringRes.cosumption_muting_headline)
                    // The size is set in pixels from a dimension resource; only this branch and
                    // the magazine branch set it, so the other branches keep whatever size the
                    // title already had.
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(DimenRes.no_content_title_size))
                    textView.visibility = VISIBLE
                    textView.setText(StringRes.consumption_muting_description)
                    button.visibility = VISIBLE
                    button.setText(StringRes.mute_something_or_someone)
                    button.setOnClickListener(OnClickListener(this::startMuteActivity))
                }
                // A magazine counts as the user's own when one of allMagazines has a matching
                // remote id.
                section.isMagazine() && FlipboardManager.instance.user.allMagazines.any { it.remoteid == section.remoteId } -> {
                    titleTextView.setText(StringRes.add_a_book_to_your_magazine)
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(DimenRes.no_content_title_size))
                    textView.visibility = VISIBLE
                    textView.setText(StringRes.empty_magazine_description)
                    button.visibility = VISIBLE
                    button.setText(StringRes.magazine_dialog_add_magazine)
                    button.setOnClickListener(OnClickListener(this::subscribeToSection))
                }
                // The section's own text is shown as it is, with no button or subtitle.
                section.noItemsText2 != null  -> {
                    titleTextView.setText(section.noItemsText2)
                    button.visibility = GONE
                    textView.visibility = GONE
                }
                else -> {
                    titleTextView.setText(StringRes.no_content_loading_error)
                    button.visibility = GONE
                    textView.visibility = GONE
                }
            }
            // Runs after whichever case matched, so the spinner is always hidden once loading has
            // ended.
            loadingIndicator.visibility = GONE
        }
    }
}
