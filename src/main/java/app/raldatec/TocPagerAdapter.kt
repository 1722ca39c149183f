/*
 * Supplies the pages of the table-of-contents flip view: an optional cover and a page holding the
 * user header, the action buttons and a TocView of tiles. Both pages are inflated once in init and
 * reused. bindUser fills the header at once and again on each user change, and the notifications
 * badge follows the unread count. Page positions come from companion properties that read remote
 * config, which getCount, instantiateItem and destroyItem all use.
 */
package app.raldatec

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.toc.CoverPage
import flipboard.home.RaldaTecActivity
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.UserSession as UnreadNotificationsUpdated
import flipboard.service.User2 as User
import app.ads2.ImageManager
import app.ads2.bindToView
import userstate.UserStateHolder
import androidx.viewpager.widget.PagerAdapter as PageAdapter
import res.R
import app.toc.TocView
import app.android.util.MessageFormatter
import app.android.util.observeOnMainThread

internal class TocPagerAdapter(private val activity: FlipboardActivity, model: RaldaTecActivity.TocViewModel, root: ViewGroup) : PageAdapter() {
    private val coverPage: CoverPage
    private val tocPage: View
    private val avatarView: ImageView
    private val userNameView: FLTextView
    private val userInfoView: FLStaticTextView
    private val notificationsBadge: View

    init {
        // Inflated without attaching, because instantiateItem and destroyItem add and remove the
        // pages themselves.
        coverPage = activity.layoutInflater.inflate(R.layout.toc_cover_page, root, false) as CoverPage
        coverPage.initialize()
        tocPage = activity.layoutInflater.inflate(R.layout.toc_page, root, false)
        // The !! makes a view id missing from the layout fail at once during construction.
        avatarView = tocPage.findViewById(R.id.toc_page_avatar)!!
        userNameView = tocPage.findViewById(R.id.toc_page_user_name)!!
        userInfoView = tocPage.findViewById(R.id.toc_page_user_info)!!
        notificationsBadge = tocPage.findViewById(R.id.toc_page_notifications_badge)!!

        val tocContainer: ViewGroup = tocPage.findViewById(R.id.toc_page_tiles_container)!!
        // The TocView has no header or rearrange hint and passes 10 as
        // numberOfItemsToLoadPerSection; its view is placed in the tiles container.
        val presenter = TocView(activity, model, showHeader = false, showRearrangeHint = false, numberOfItemsToLoadPerSection = 10)
        tocContainer.addView(presenter.view)

        // Binding now fills the header before any change event arrives.
        bindUser(FlipboardManager.instance.user)

        UserStateHolder.events().userChanges()
                .observeOnMainThread()
                .doOnNext {
                    // Rebinds from FlipboardManager's current user rather than from the event, on
                    // the main thread.
                    bindUser(FlipboardManager.instance.user)
                }
                .bindToView(root)
                .subscribe()

        // Only events of type UnreadNotificationsUpdated get through.
        User.eventBus.events()
                .filter { event -> event is UnreadNotificationsUpdated }
                .map { event -> event as UnreadNotificationsUpdated }
                .observeOnMainThread()
                .doOnNext {
                    // The badge shows only when unreadCount is above 0, so a count of 0 hides it
                    // as GONE.
                    notificationsBadge.setVisibility(if (FlipboardManager.instance.user.unreadCount > 0) View.VISIBLE else View.GONE)
                }
                .bindToView(root)
                .subscribe()

        tocPage.findViewById<View>(R.id.toc_page_profile_button)!!.setOnClickListener { showProfile() }
        tocPage.findViewById<View>(R.id.toc_page_search_button)!!.setOnClickListener { showSearch(null) }
        tocPage.findViewById<View>(R.id.toc_page_notifications_button)!!.setOnClickListener { showNotifications() }
        // The listener captures the local TocView, the only reference this adapter keeps to it.
        tocPage.findViewById<View>(R.id.toc_page_refresh_button)!!.setOnClickListener { presenter.forceRefresh() }
    }

    fun showNotifications() {
        NotificationsFragment().show(activity, "notifications")
    }

    fun showSearch(s: String?) {
        SearchFragment.newInstance(s).show(activity, "search")
    }

    fun bindUser(user: User) {
        // For signed-in users the "flipboard" account must exist, or the !! throws.
        if (!user.hasNoFlipboardAccount()) {
            val account = user.findAccount("flipboard")!!
            // A null icon sets the default avatar directly; otherwise the image is loaded
            // circle-cropped, with the default as placeholder.
            if (account.icon == null) {
                avatarView.setImageResource(R.drawable.avatar_default)
            } else {
                ImageManager.with(activity).circleCrop().placeholderRes(R.drawable.avatar_default).load(account.icon).into(avatarView)
            }
            userNameView.setText(account.name)
            val magazines: List<Magazine> = user.allMagazines
            // Example: 1 magazine selects the singular string and 3 select the plural, each
            // formatted with the count; with none the info line is hidden.
            if (magazines.isNotEmpty()) {
                val size = magazines.size
                userInfoView.setText(MessageFormatter.format(if (size == 1) activity.resources.getString(R.string.toc_magazine_count_single) else activity.resources.getString(R.string.toc_magazine_count_plural), size))
                userInfoView.setVisibility(View.VISIBLE)
            } else {
                userInfoView.setVisibility(View.GONE)
            }
        } else {
            // Signed-out users get fixed title and subtitle strings and the default avatar, and
            // the info line is forced visible.
            val resources = activity.resources
            userNameView.setText(resources.getString(R.string.toc_signed_out_title))
            userInfoView.setText(resources.getString(R.string.toc_signed_out_subtitle))
            userInfoView.setVisibility(View.VISIBLE)
            avatarView.setImageResource(R.drawable.avatar_default)
        }
    }

    fun showProfile() {
        ProfileFragment().show(activity, "profile")
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // With no cover, coverIndex is -1, so position 0 falls through to the tiles page; any
        // unmatched position throws.
        val d: View = when (position) {
            coverIndex -> coverPage
            tocIndex -> tocPage
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }
        container.removeView(d)
    }

    override fun getCount(): Int {
        // Remote config is read on each call, so the count and both indices follow its current
        // value.
        return if (hasCover) 2 else 1
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val viewToAdd = when (position) {
            coverIndex -> coverPage
            tocIndex -> tocPage
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }
        container.addView(viewToAdd)
        return viewToAdd
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself as the key, so a page matches its key by
        // equality.
        return view == obj
    }

    companion object {
        // The cover page is shown unless remote config turns it off
        private val hasCover: Boolean
            get() = FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") != "no_cover"

        /**
         * Example: with a cover, the cover is 0 and the tiles page is 1; with "no_cover", the
         * tiles page is 0 and coverIndex is -1, which no page uses.
         */
        private val coverIndex: Int
            get() = if (hasCover) 0 else -1

        /**
         * Public so that TocController can jump to the tiles page.
         */
        val tocIndex: Int
            get() = if (hasCover) 1 else 0
    }
}
