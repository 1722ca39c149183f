/*
 * Builds the followers screen for one user by inflating the layout, wiring a FollowersAdapter and
 * paging the follower list from the network. The constructor seeds the adapter with only the
 * loading row; when the RecyclerView binds that row, the adapter calls fetchFollowers.
 * fetchFollowers requests the page for the stored pageKey on the IO scheduler and handles the
 * result on the main thread. Each non-empty page advances pageKey; when a page returns a null key,
 * a count row is appended in place of the loading row and paging stops. updateViews switches
 * between the list and an empty or error state, while init also fetches a magazine record to fill
 * followerCount.
 */
package followers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.util.ActivityIntents
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import res.Drawables
import app.res3.IdRes
import res.Layouts
import app.res3.StringRes
import flipboard.gui.lazyString
import flipboard.gui.section.SectionLauncher as SectionLinks
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.FlipboardManager
import rx.ObserverAdapter

class FollowersSection(private val context: Context, private val userId: String, userFullName: String?) {
    /**
     * Inflated with no parent; the caller is expected to attach contentView itself.
     */
    val contentView: View = LayoutInflater.from(context).inflate(Layouts.followers_list, null)
    private val emptyStateContainer = contentView.findViewById<View>(IdRes.followers_list_empty_state_container)!!
    private val emptyStateIcon = contentView.findViewById<ImageView>(IdRes.followers_list_empty_state_icon)!!
    private val emptyStateTitle = contentView.findViewById<TextView>(IdRes.followers_list_empty_state_title)!!
    private val emptyStateDescription = contentView.findViewById<TextView>(IdRes.followers_list_empty_state_description)!!
    private val emptyStateButton = contentView.findViewById<TextView>(IdRes.followers_list_empty_state_button)!!
    private val recyclerView = contentView.findViewById<RecyclerView>(IdRes.followers_list_recyclerview)!!
    private val title = context.lazyString(StringRes.followers_button_title)
    private val subtitle = context.lazyString(StringRes.followers_button_subtitle)

    private val adapter = FollowersAdapter()

    private val isCurrentUser: Boolean
    /**
     * A null key means the first page is requested. After a page comes back with a null key, no
     * loading row remains to ask for more.
     */
    private var pageKey: String? = null

    init {
        emptyStateButton.setOnClickListener(::openSection)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Comparing the viewed user's id with the signed-in user's uid selects both the count
        // wording and the empty-state variant.
        isCurrentUser = userId == FlipboardManager.instance.currentUser.uid

        adapter.isCurrentUser = isCurrentUser
        adapter.userFullName = userFullName
        // Tapping a follower opens that user's section, tagged with "followers_list" as the
        // source.
        adapter.itemClickListener = { SectionLinks.fromFeedSectionLink(it).open(context, "followers_list") }
        adapter.loadMoreAction = { fetchFollowers() }
        
        // The magazine id is built from userId, and the reply is accepted only if its first item
        // carries this same id.
        val magazineId = "flipboard-_posts_:m:$userId-0"
        FlipboardManager.instance.fetchCommentaryForIds(listOf(magazineId)) { result ->
            result.items?.let { items ->
                if (items.isNotEmpty()) {
                    items[0].let { item ->
                        if (magazineId == item.id) {
                            // For example, 120 subscribers minus 20 author followers gives 100.
                            // The adapter is not notified here, so the count row shows the new
                            // value only when it is next bound.
                            adapter.followerCount = item.subscribersCount - item.authorFollowerCount
                        }
                    }
                }
            }
        }

        // Appending an empty list with the loading row leaves the sentinel as the only row;
        // binding it starts the first fetch.
        adapter.appendItems(emptyList(), true)
    }

    /**
     * Opens the viewed user's profile from the empty-state button. The clicked view is not used.
     */
    private fun openSection(view: View) {
        ActivityIntents.openProfile(context, userId, "followers_list")
    }

    private fun updateViews(hideContent: Boolean) {
        // The empty or error state replaces the list only when no real rows exist, so a failure
        // after pages have loaded leaves the shown rows in place.
        if (adapter.isEmptyOrLoading()) {
            if (hideContent) {
                emptyStateIcon.setImageResource(Drawables.followers_error_icon)
                // The error title depends on whether the network manager reports a connection at
                // the moment of the failure.
                emptyStateTitle.setText(if (FlipboardManager.instance.networkManager.isConnected()) StringRes.followers_error_online else StringRes.followers_error_offline)
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            } else if (isCurrentUser) {
                emptyStateIcon.setImageResource(Drawables.followers_empty_icon)
                emptyStateTitle.setText(StringRes.followers_empty_own)
                emptyStateDescription.visibility = View.VISIBLE
                emptyStateButton.visibility = View.VISIBLE
            } else {
                emptyStateIcon.setImageResource(Drawables.followers_empty_icon)
                emptyStateTitle.setText(StringRes.followers_empty_other)
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            }

            emptyStateContainer.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun fetchFollowers() {
        FlipboardManager.instance.flapClient.getClient().getFollowers(userId, pageKey).subscribeOnIo().observeOnMainThread().subscribe(object : ObserverAdapter<UserListResult>() {
            override fun onSuccess(result: UserListResult) {
                val items = result.items
                // A null or empty page leaves pageKey and the adapter unchanged, including its
                // current loading row.
                if (items?.isNotEmpty() == true) {
                    pageKey = result.pageKey
                    if (pageKey != null) {
                        adapter.appendItems(items, true)
                    } else {
                        val countLink = FeedSectionLink()
                        countLink.subhead = FollowersAdapter.MAGAZINE_FOLLOWER_COUNT
                        // On the last page the count row is added after the followers, and
                        // showLoadingRow is false, which ends paging.
                        adapter.appendItems(items + countLink, false)
                    }
                }

                // Passing false lets updateViews choose the own or other-user empty message when
                // nothing was loaded.
                updateViews(false)
            }

            override fun onError(e: Throwable) {
                // Passing true shows the error icon and title, but only while the adapter holds no
                // real rows.
                updateViews(true)
            }
        })
    }
}
