/*
 * Shows a search results list in a RecyclerView, where each SearchListItem's type picks the row
 * layout and holder class that binds it. The caller fills the list with setItems, addItems or
 * replaceItemAt, and each of these swaps in a whole new list and sends the matching change
 * notification. Taps on rows are passed back through the constructor's callbacks, except story
 * rows, which open their item through SectionItemOpener. Binding the last row as a story row calls
 * reachEndOfList, so the caller can load the next page.
 */
package app.search.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView

import app.ads2.ImageManager
import app.ads2.findActivity

import app.android.util.ColorUtils
import app.android.util.MessageFormatter
import app.android.util.getThemeDataValue
import app.android.util.setTextOrHide

import app.res3.R

import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.SectionCoverUtil
import flipboard.gui.section.SectionItemOpener
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.service.Section

import java.util.Locale

/**
 * Holds no search logic of its own: every callback is passed in by the caller, and the inner view
 * holders reach them through this@SearchResultsAdapter.
 */
class SearchResultsAdapter(
    private val seeMoreSearch: (category: String, moreResult: String, adapterPosition: Int) -> Unit,
    private val seeMoreNavigate: (category: String) -> Unit,
    private val seeMoreSocial: (moreResult: String, adapterPosition: Int) -> Unit,
    private val onItemClicked: (adapterPosition: Int, item: SearchResultItem) -> Unit,
    private val onSocialMoreItemClicked: (service: String) -> Unit,
    private val reachEndOfList: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Never changed in place. addItems and replaceItemAt build a fresh list and assign it, so a
     * list returned earlier by those methods does not change when later edits happen.
     */
    private var items: List<SearchListItem> = emptyList()

    override fun getItemCount(): Int = items.size

    /**
     * The item's own type is the view type, so it must match a case in onCreateViewHolder and the
     * cast in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int = items[position].type

    /**
     * Each cast assumes the item type chose the matching holder; a mismatch throws
     * ClassCastException. Empty, placeholder and loading holders have no branch here, so they show
     * their layout as inflated.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is HeaderViewHolder -> holder.bind(item as SearchSectionHeaderItem)
            is SeeMoreViewHolder -> holder.bind(item as SearchSeeMoreItem, position)
            is NavigateMoreViewHolder -> holder.bind(item as SearchCategoryHeaderItem)
            is TopicTagViewHolder -> holder.bind(item as SearchTopicTagItem, position)
            is MagazineViewHolder -> holder.bind(item as SearchSingleResultItem, position)
            is GeneralViewHolder -> holder.bind(item as SearchTopHitItem, position)
            is StoryViewHolder -> holder.bind(item as SearchSectionItem, position)
        }
    }

    /**
     * Any viewType not listed here, for example 2 or 7, falls through to GeneralViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            5 -> HeaderViewHolder(parent)
            3 -> SeeMoreViewHolder(parent)
            4 -> NavigateMoreViewHolder(parent)
            6 -> EmptyViewHolder(parent)
            0 -> TopicTagViewHolder(parent)
            1 -> MagazineViewHolder(parent)
            10 -> PlaceholderViewHolder(parent)
            8 -> LoadingViewHolder(parent)
            9 -> StoryViewHolder(parent)
            else -> GeneralViewHolder(parent)
        }
    }

    /**
     * Adds items to the view, assumes that they will be appended in order.
     */
    fun addItems(addedItems: List<SearchListItem>): List<SearchListItem> {
        // The old count is taken before the swap, so the insert notification starts right after
        // the last existing row. For example, 4 existing rows plus 3 added rows gives
        // notifyItemRangeInserted(4, 3).
        val start = itemCount
        val newItems = mutableListOf<SearchListItem>()
        newItems.addAll(items)
        newItems.addAll(addedItems)
        items = newItems

        notifyItemRangeInserted(start, addedItems.size)
        return items
    }

    /**
     * Replaces the item at [position] with all [moreItems], adding them in at that position.
     */
    fun replaceItemAt(moreItems: List<SearchListItem>, position: Int): List<SearchListItem> {
        val newItems = mutableListOf<SearchListItem>()
        newItems.addAll(items.take(position))

        newItems.addAll(moreItems)

        // Keeps every row after position. With 5 rows and position 2, takeLast(5 - 2 - 1) keeps
        // indices 3 and 4. If position equals itemCount, the count becomes -1 and takeLast throws.
        newItems.addAll(items.takeLast(itemCount - position - 1))

        items = newItems
        // Removal is announced before insertion, so RecyclerView first drops the old row and then
        // adds the new ones at the same index.
        notifyItemRemoved(position)
        notifyItemRangeInserted(position, moreItems.size)
        return items
    }

    /**
     * Replaces the whole list and redraws every row, so no animation is shown.
     */
    fun setItems(resultItems: List<SearchListItem>) {
        items = resultItems
        notifyDataSetChanged()
    }

    private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_search_result_header, parent, false)) {
        private val titleView: TextView = itemView.findViewById(R.id.search_result_header_title)
        private val separatorView: View = itemView.findViewById(R.id.search_result_header_separator)

        fun bind(headerItem: SearchSectionHeaderItem) {
            // The title is shown in capitals using the device's default locale.
            titleView.text = headerItem.title.uppercase(Locale.getDefault())
            separatorView.visibility = if (headerItem.showSeparator) View.VISIBLE else View.GONE
        }
    }

    private inner class SeeMoreViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_search_result_see_more, parent, false)) {
        private val textView: TextView = itemView.findViewById(R.id.search_result_more_item_text)

        /**
         * Set in bind so the click listener, attached once in init, acts on whichever item the
         * recycled holder currently shows. It stays null until the first bind, and a click before
         * then does nothing.
         */
        private var moreItem: SearchSeeMoreItem? = null
        /**
         * The callbacks get the position from the last bind, not a value read at click time.
         */
        private var position: Int = 0

        init {
            itemView.setOnClickListener { view -> onMoreClicked(this, this@SearchResultsAdapter, view) }
        }

        private fun onMoreClicked(holder: SeeMoreViewHolder, adapter: SearchResultsAdapter, view: View) {
            holder.moreItem?.let {
                // Social results call seeMoreSocial and then also report the service, but only
                // when service is non-null. Other results go to seeMoreSearch along with their
                // category.
                if (it.isSocialResult) {
                    adapter.seeMoreSocial(it.moreResult, holder.position)
                    it.service?.let { service -> adapter.onSocialMoreItemClicked(service) }
                } else {
                    adapter.seeMoreSearch(it.category, it.moreResult, holder.position)
                }
            }
        }

        fun bind(moreItem: SearchSeeMoreItem, position: Int) {
            this.moreItem = moreItem
            this.position = position

            // Social rows show the title unchanged; other rows put the title into the view-all
            // string resource.
            textView.text = if (moreItem.isSocialResult) {
                moreItem.title
            } else {
                MessageFormatter.format(itemView.context.resources.getString(R.string.search_header_view_all_for_item), moreItem.title)
            }
        }
    }

    /**
     * Uses the same layout and text id as the see-more row, but a click only passes the category
     * to seeMoreNavigate.
     */
    private inner class NavigateMoreViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_search_result_see_more, parent, false)) {
        private val textView: TextView = itemView.findViewById(R.id.search_result_more_item_text)

        private var moreItem: SearchCategoryHeaderItem? = null

        init {
            itemView.setOnClickListener { view -> onMoreClicked(this, this@SearchResultsAdapter, view) }
        }

        private fun onMoreClicked(holder: NavigateMoreViewHolder, adapter: SearchResultsAdapter, view: View) {
            holder.moreItem?.let {
                adapter.seeMoreNavigate(it.category)
            }
        }

        fun bind(moreItem: SearchCategoryHeaderItem) {
            this.moreItem = moreItem

            textView.text = MessageFormatter.format(itemView.context.resources.getString(R.string.search_header_view_all_for_item), moreItem.title)
        }
    }

    private class EmptyViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_search_result_none, parent, false))

    /**
     * The click reports the wrapped SearchResultItem together with the position from the last
     * bind.
     */
    private inner class TopicTagViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_search_result_topic, parent, false)) {
        private val topicTagView: TopicTagView = itemView.findViewById(R.id.search_result_topic_tag)

        private var item: SearchResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener { view -> onTopicClicked(this, this@SearchResultsAdapter, view) }
        }

        private fun onTopicClicked(holder: TopicTagViewHolder, adapter: SearchResultsAdapter, view: View) {
            holder.item?.let {
                adapter.onItemClicked(holder.position, it)
            }
        }

        fun bind(topicTagItem: SearchTopicTagItem, position: Int) {
            val item = topicTagItem.item
            this.item = item
            this.position = position

            topicTagView.setTopicText(item.title)
        }
    }

    private inner class MagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_search_result_magazine, parent, false)) {
        private val imageView: FLMediaView = itemView.findViewById(R.id.search_result_magazine_image_view)
        private val titleView: TextView = itemView.findViewById(R.id.search_result_magazine_title_text)
        private val authorView: TextView = itemView.findViewById(R.id.search_result_magazine_author_text)
        private val metricsView: TextView = itemView.findViewById(R.id.search_result_magazine_metrics_text)

        private var item: SearchResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener { view -> onMagazineClicked(this, this@SearchResultsAdapter, view) }
        }

        private fun onMagazineClicked(holder: MagazineViewHolder, adapter: SearchResultsAdapter, view: View) {
            holder.item?.let {
                adapter.onItemClicked(holder.position, it)
            }
        }

        fun bind(magazineItem: SearchSingleResultItem, position: Int) {
            val item = magazineItem.item
            this.item = item
            this.position = position

            ImageManager.with(itemView.context).placeholder(R.drawable.image_placeholder).load(item.imageURL).into(imageView)
            titleView.text = item.title
            // The author line gets null, instead of formatted text, when magazineAuthor is null or
            // empty.
            authorView.setTextOrHide(item.magazineAuthor?.takeIf { it.isNotEmpty() }?.let {
                MessageFormatter.format(
                    itemView.context.getString(R.string.search_magazine_by_fmt), it
                )
            })
            metricsView.setTextOrHide(item.metricsDisplay)
        }
    }

    /**
     * Used for every view type that onCreateViewHolder does not list.
     */
    private inner class GeneralViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_search_result_general, parent, false)) {
        private val imageView: FLMediaView = itemView.findViewById(R.id.search_result_general_image_view)
        private val titleView: UsernameTextView = itemView.findViewById(R.id.search_result_general_title_text)
        private val subtitleView: TextView = itemView.findViewById(R.id.search_result_general_subtitle_text)

        private var item: SearchTopHitItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener { view -> onGeneralClicked(this, this@SearchResultsAdapter, view) }
        }

        private fun onGeneralClicked(holder: GeneralViewHolder, adapter: SearchResultsAdapter, view: View) {
            holder.item?.let {
                // Reports the SearchResultItem wrapped in the SearchTopHitItem, not the wrapper
                // itself.
                adapter.onItemClicked(holder.position, it.item)
            }
        }

        fun bind(generalItem: SearchTopHitItem, position: Int) {
            item = generalItem
            this.position = position

            val fi = generalItem.item
            // Favicon results use the topic picker size and all others use the general size. The
            // size is applied on every bind because a recycled holder may still carry the size
            // from its previous item.
            val size = (if (fi.isFavicon) R.dimen.topic_picker_img_size else R.dimen.search_general_result_size)
            itemView.context.resources.getDimensionPixelSize(size).let { imageSize ->
                imageView.updateLayoutParams {
                    width = imageSize
                    height = imageSize
                }
            }

            // With no image URL the plain background drawable is set directly, so a recycled view
            // does not keep the previous result's image.
            if (fi.imageURL != null) {
                ImageManager.with(itemView.context).fitCenter().placeholder(R.drawable.background_light)
                    .load(fi.imageURL).into(imageView)
            } else {
                imageView.setImageResource(R.drawable.background_light)
            }

            titleView.text = fi.title
            titleView.setVerifiedType(fi.verifiedType)
            subtitleView.setTextOrHide(fi.description)
        }
    }

    private inner class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_search_result_story, parent, false)) {
        private val imageView: FLMediaView = itemView.findViewById(R.id.search_result_story_image_view)
        private val titleView: TextView = itemView.findViewById(R.id.search_result_story_title_text)
        private val attributionView: TextView = itemView.findViewById(R.id.search_result_story_attribution_text)

        /**
         * Both item and section must be set before a click opens anything; until the first bind, a
         * tap does nothing.
         */
        private var item: PostItem<FeedItem>? = null
        private var section: Section? = null

        init {
            itemView.setOnClickListener { view -> onStoryClicked(this, view) }
        }

        private fun onStoryClicked(holder: StoryViewHolder, view: View) {
            holder.item?.let { item ->
                holder.section?.let { section ->
                    SectionItemOpener.openItem(
                        item, section, 0,
                        activity = holder.itemView.findActivity(),
                        wasPreselected = false,
                        viewToAnimateFrom = holder.itemView,
                        navFrom = "main_search"
                    )
                }
            }
        }

        /**
         * Runs from a post in bind, never while the bind itself is running.
         */
        private fun onReachEnd(adapter: SearchResultsAdapter) {
            adapter.reachEndOfList()
        }

        fun bind(storyItem: SearchSectionItem, position: Int) {
            // section is stored before the link text is built, because buildSectionLinkText reads
            // this field.
            this.section = storyItem.section
            val postItem = storyItem.postItem
            titleView.text = postItem.title
            // Loads only the first image, and only if the image list exists and is not empty.
            postItem.images?.firstOrNull()?.let {
                ImageManager.with(itemView.context).loadImage(it).into(imageView)
            }
            item = postItem
            val linkUrl = itemView.context.getThemeDataValue(R.attr.appColorGreyLinkText)
            // item is already the new postItem here, so its legacyItem, cast to FeedItem, matches
            // the section set above.
            val buildSectionLinkText: CharSequence? = SectionCoverUtil.buildSectionLinkText(itemView.context,
                    section, item?.legacyItem as FeedItem?, linkUrl,
                    true,
                    false,
                    false)
            attributionView.setTextOrHide(buildSectionLinkText)

            // maybe we're at the end of the list?
            if (position == items.size - 1) {
                // Posting delays the callback until the current layout pass has finished. Changing
                // the adapter from inside onBindViewHolder while RecyclerView is laying out is
                // rejected, so the callback must not run directly here.
                itemView.post { onReachEnd(this@SearchResultsAdapter) }
            }
        }
    }

    private class PlaceholderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_search_result_placeholder, parent, false))
    /**
     * The tint and visibility are set once when the holder is created; no bind step touches this
     * row afterwards.
     */
    private class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_search_result_loading, parent, false)) {
        init {
            val progressView = itemView.findViewById<FLBusyView>(R.id.search_result_loading)

            progressView.indeterminateDrawable.colorFilter =
                ColorUtils.colorFilterForResource(parent.context, R.color.gray_dark)
            progressView.visibility = View.VISIBLE
        }
    }
}
