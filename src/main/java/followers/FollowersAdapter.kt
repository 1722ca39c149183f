/*
 * Drives a RecyclerView of FeedSectionLink rows, where a shared sentinel loading row and a
 * follower-count row are recognised by special subhead strings and every other row is a user row.
 * Pages arrive through appendItems, which strips the trailing loading row, appends the page and
 * can put the sentinel back at the end. Binding the loading row calls loadMoreAction, so scrolling
 * it into view requests the next page. Binding a user row routes taps to itemClickListener. The
 * count row reads userFullName, isCurrentUser and followerCount from the adapter when it is bound.
 */
package followers

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImageManager
import app.android.util.MessageFormatter
import app.android.util.setTextOrHide
import res.Drawables
import app.res3.IdRes
import res.Layouts
import app.res3.StringRes
import flipboard.gui.UsernameTextView
import flipboard.gui.bindView
import flipboard.gui.lazyViewString
import flipboard.model.FeedSectionLink

/**
 * This adapter drives the user list in Followers. Followers has 3 row types: user row, row with number of followers, loading row.
 */

class FollowersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * One sentinel instance is reused for every page, so appendItems and isEmptyOrLoading can
     * recognise it by comparing against this object.
     */
    private val loadingRow = FeedSectionLink().apply {
        subhead = LOADING_ROW
    }
    private val items = mutableListOf<FeedSectionLink>()

    var userFullName: String? = "user"
    var isCurrentUser = true
    var followerCount = 0

    var itemClickListener: ((FeedSectionLink) -> Unit)? = null
    var loadMoreAction: (() -> Unit)? = null

    fun appendItems(listToAppend: List<FeedSectionLink>, showLoadingRow: Boolean) {
        // Remove loading row if found
        if (items.isNotEmpty() && items.last() == loadingRow) {
            // The old loading row is removed before new items go in, so it can only ever sit at
            // the end of the list.
            val pos = items.lastIndex
            items.removeAt(pos)
            notifyItemRemoved(pos)
        }

        if (listToAppend.isNotEmpty()) {
            // The old size is captured before the append, so the insert range starts at the first
            // new row. For example, 10 rows plus a page of 5 gives notifyItemRangeInserted(10, 5).
            val pos = items.size
            items += listToAppend
            notifyItemRangeInserted(pos, listToAppend.size)
        }

        // Add loading row that will cause more stuff to load
        if (showLoadingRow) {
            // When showLoadingRow is false, the list ends without the sentinel and nothing binds a
            // row that would request more.
            items.add(loadingRow)
            notifyItemInserted(items.lastIndex)
        }
    }

    fun isEmptyOrLoading(): Boolean {
        // Returns true both before the first page arrives, when only the sentinel is present, and
        // when there are no rows at all.
        return itemCount == 0 || (itemCount == 1 && items[0] === loadingRow)
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        // The row type comes only from the subhead text, so any item whose subhead equals one of
        // the constants is drawn as that special row.
        return when (items[position].subhead) {
            LOADING_ROW -> VIEW_TYPE_LOADING
            MAGAZINE_FOLLOWER_COUNT -> VIEW_TYPE_COUNT
            else -> VIEW_TYPE_USER
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // The holder keeps no state, so a new load is requested on every bind of the loading
            // row, including a rebind after recycling.
            VIEW_TYPE_LOADING -> (holder as LoadingHolder).invokeLoadMore()
            VIEW_TYPE_USER -> (holder as UserHolder).bind(items[position])
            // The count row ignores items[position] and reads the adapter fields, so a
            // followerCount set after binding shows only when the row is bound again.
            VIEW_TYPE_COUNT -> (holder as CountHolder).bindFollowersCount(userFullName, isCurrentUser, followerCount)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_LOADING -> LoadingHolder(parent)
            VIEW_TYPE_COUNT -> CountHolder(parent)
            else -> UserHolder(parent)
        }
    }

    private inner class LoadingHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(Layouts.followers_item_loading, parent, false)) {
        fun invokeLoadMore() {
            loadMoreAction?.invoke()
        }
    }

    private inner class CountHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(Layouts.followers_item_count, parent, false)) {
        private val followersCountTextView by bindView<TextView>(IdRes.followers_count_text)
        private val singularText = itemView.lazyViewString(StringRes.follower_count_own_single)
        private val pluralText = itemView.lazyViewString(StringRes.follower_count_own_plural)
        private val singularNamedText = itemView.lazyViewString(StringRes.follower_count_named_single)
        private val pluralNamedText = itemView.lazyViewString(StringRes.follower_count_named_plural)

        fun bindFollowersCount(userFullName: String?, isCurrentUser: Boolean, count: Int) {
            val text = if (isCurrentUser) {
                // The own-singular string takes no arguments, while the plural string is formatted
                // with the count, so a count of 0 uses the plural form.
                if (count == 1) singularText.value else MessageFormatter.format(pluralText.value, count)
            } else {
                val name = userFullName ?: "user"
                if (count == 1) MessageFormatter.format(singularNamedText.value, name) else MessageFormatter.format(pluralNamedText.value, count, name)
            }
            followersCountTextView.text = text
        }
    }

    private inner class UserHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(Layouts.followers_item_user, parent, false)) {
        private val titleTextView by bindView<UsernameTextView>(IdRes.followers_item_title)
        private val descriptionTextView by bindView<TextView>(IdRes.followers_item_description)
        private val avatarImageView by bindView<ImageView>(IdRes.followers_item_avatar)

        /**
         * The click listener is set once in init and reads this field, so it acts on the latest
         * bound item; before the first bind, taps do nothing.
         */
        private var boundItem: FeedSectionLink? = null

        init {
            itemView.setOnClickListener {
                boundItem?.let {
                    itemClickListener?.invoke(it)
                }
            }
        }

        fun bind(item: FeedSectionLink) {
            boundItem = item

            titleTextView.text = item.title
            titleTextView.setVerifiedType(item.verifiedType)
            descriptionTextView.setTextOrHide(item.description)
            // The avatar is loaded circle-cropped into the view, with a placeholder shown until
            // the image arrives.
            ImageManager.with(avatarImageView.context)
                    .circleCrop()
                    .placeholderRes(Drawables.avatar_placeholder)
                    .load(item.image)
                    .into(avatarImageView)
        }
    }

    companion object {
        // Local subheads to indicate that where special types of items
        const val LOADING_ROW = "loadingRow"
        const val MAGAZINE_FOLLOWER_COUNT = "magazineFollowerCount"

        /**
         * These ints are the RecyclerView view types that getItemViewType returns and
         * onCreateViewHolder switches on.
         */
        const val VIEW_TYPE_LOADING = 0
        const val VIEW_TYPE_COUNT = 1
        const val VIEW_TYPE_USER = 2
    }
}
