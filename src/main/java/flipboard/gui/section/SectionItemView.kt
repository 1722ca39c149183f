/*
 * Shows one section as a list row with an optional badge and an action button whose icon and click
 * behaviour depend on the section kind. bind sets the click handler and recomputes isActionVisible
 * and hasOverflowAction. onActiveChanged reads hasOverflowAction to decide on the personalize tip,
 * so bind must run before the view becomes active. handleClick picks a menu or settings screen by
 * section kind, tagged "home_carousel".
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import events.EditionChangedEvent
import flipboard.gui.FLChameleonImageView
import flipboard.gui.MenuPopup
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.MagazineActions
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import listeners.ActiveStateListener
import app.res3.ColorIds
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import app.ads2.UserCommsManager
import app.ads2.findActivity

class SectionItemView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), ActiveStateListener {
    init {
        inflate(context, StringIds.section_item_view, this)
    }

    /**
     * Both views start hidden until bind decides whether they should show.
     */
    private val badgeView: ImageView = findViewById<ImageView>(IdRes.section_badge).apply {
        visibility = View.GONE
    }
    private val actionView: FLChameleonImageView = findViewById<FLChameleonImageView>(IdRes.section_action).apply {
        visibility = View.GONE
    }

    private var isActionVisible: Boolean = false
    private var hasOverflowAction: Boolean = false


    fun bind(section: Section, isStatusBarWhite: Boolean) {
        actionView.setOnClickListener {
            handleClick(section, this,it)
        }
        // The action is shown for the personalized-for-you section, dynamic feeds, or sections the
        // current user follows.
        isActionVisible = section.isPersonalizeForYou || section.meta.dynamicFeed || FlipboardManager.instance.currentUser.sections.contains(section);
        // && binds tighter than ||, so a board counts only when it is not empty; cover stories and
        // topic feeds always count.
        hasOverflowAction = section.isCoverStoriesFeed || section.isTopicFeed || section.isBoard() && !section.isEmptyBoard()
        if (hasOverflowAction) {
            actionView.setImageResource(ColorIds.overflow_icon)
            actionView.setBackgroundResource(ColorIds.overflow_icon_background)
        } else {
            actionView.setImageResource(ColorIds.action_icon)
        }
        // The badge appears only for the cover stories feed on a white status bar.
        badgeView.visibility = if (isStatusBarWhite && section.isCoverStoriesFeed) View.VISIBLE else View.GONE
        actionView.visibility = if (isActionVisible) View.VISIBLE else View.GONE
    }

    /**
     * Returns the incoming active flag unchanged; the tip is shown only when the row becomes
     * active and has an overflow action.
     */
    override fun onActiveChanged(active: Boolean) = active.also {
        if (active && hasOverflowAction) {
            UserCommsManager.showPersonalizeTip(findActivity(), actionView)
        }
    }

    /**
     * Checks run in order: dynamic feed, magazine, empty board, then cover stories, topic or
     * board. An empty board is caught before the general board case, so it gets section options
     * instead of the customize screen. Sections matching none of these do nothing.
     */
    private fun handleClick(section: Section, sectionItemView: SectionItemView, v: View) {
        if (section.meta.dynamicFeed) {
            val menuPopup = MenuPopup(sectionItemView.context, v)
            // The single menu entry fetches the section's favorite and subscribes with a new
            // EditionChangedEvent.
            menuPopup.addItemById(StringRes.dynamic_feed_menu_item) { FavoritesManager.fetchSectionFavorite(section).subscribe(EditionChangedEvent()) }
            menuPopup.show()
        } else if (section.isMagazine()) {
            MagazineActions.showMagazineSettings(sectionItemView.findActivity(), section, FlipboardManager.instance.currentUser.findMagazine(section.meta.magazineTarget), UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        } else if(section.isEmptyBoard()) {
            BoardActions.showSectionOptions(sectionItemView.findActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if(section.isCoverStoriesFeed || section.isTopicFeed || section.isBoard()) {
            BoardCustomizePresenter.show(sectionItemView.findActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
        }
    }
}
