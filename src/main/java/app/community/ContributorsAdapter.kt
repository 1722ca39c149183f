/*
 * Shows a paged list of Commentary authors in a RecyclerView. Each row gets a name, a description,
 * an avatar and, when the author has a section link, a follow button plus a tap that opens that
 * section. New pages are appended through addContributors. Binding the final row fires the
 * optional end-reached callback, so paging only continues if the owner sets that callback and
 * appends each page it loads. The avatar tint depends on whether tabString equals "experts".
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.android.util.getColorCompat
import app.res3.ColorRes
import app.res3.DrawableIds
import app.res3.IdRes
import app.res3.StringIds
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindView as bindHolderView
import flipboard.gui.section.SectionCoverUtil
import flipboard.gui.section.SectionLauncher as SectionLinks
import flipboard.model.Commentary
import flipboard.service.Section

class ContributorsAdapter(
    private val activity: FlipboardActivity,
    private val tabString: String,
    private val parentSection: Section
) : RecyclerView.Adapter<ContributorsAdapter.ContributorViewHolder>() {

    /**
     * Only grows: each page produces a new concatenated list, so existing positions keep the items
     * they already had.
     */
    private var contributors: List<Commentary> = emptyList()
    private var onEndReached : (() -> Unit)? = null

    fun addContributors(contributorList: List<Commentary>) {
        contributors = contributors + contributorList
        // Rebinds every row, not just the appended range, so the last visible row can fire the
        // end-reached callback again.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        // Exact string match: any other tab name, including an empty one, gets the default color.
        val tabStringColor = if (tabString == "experts") {
            ColorRes.contributor_color_experts
        } else {
            ColorRes.contributor_color_default
        }
        holder.bind(contributors[position], activity.getColorCompat(tabStringColor))
        // Binding the last row asks for the next page
        if (position == contributors.size - 1) {
            // Fires on every bind of the last position, not once per page. With 10 items, each
            // rebind of position 9 calls it again, so the listener must ignore requests that are
            // already running.
            onEndReached?.invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
        return ContributorViewHolder(parent, parentSection)
    }

    override fun getItemCount(): Int {
        return contributors.size
    }

    fun setOnEndReached(listener: (() -> Unit)?) {
        onEndReached = listener
    }

    /**
     * Inflates its own row layout; parentSection supplies the feed id given to the follow button.
     */
    class ContributorViewHolder(parent: ViewGroup, private val parentSection : Section) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(StringIds.group_contributor_item, parent, false)) {

        private val titleTextView: TextView by bindHolderView(IdRes.group_contributor_title)
        private val subtitleTextView: TextView by bindHolderView(IdRes.group_contributor_subtitle)
        private val avatarImageView: FLMediaView by bindHolderView(IdRes.group_contributor_avatar)
        private val followButton: FollowButton by bindHolderView(IdRes.group_contributor_follow_button)
        /**
         * Used for both width and height when choosing the image URL, while avatarHeight is passed
         * to the loader separately.
         */
        private val avatarSize: Int by bindDimen(DrawableIds.contributor_avatar_size)
        private val avatarHeight: Int by bindDimen(DrawableIds.contributor_avatar_height)

        fun bind(commentary: Commentary, color: Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription
            // Null when the author has no image; the null URL is still handed to loadImageInto.
            val imageUrl = commentary.authorImage?.getBestFitUrl(avatarSize, avatarSize)
            SectionCoverUtil.loadImageInto(itemView.context, null, imageUrl, avatarImageView, avatarSize, avatarHeight, color)
            val section = commentary.findAuthorSectionLink()?.let {
                Section(it)
            }

            // Cleared first because holders are reused. Without this, a row for an author with no
            // section link would keep the previous author's click handler.
            itemView.setOnClickListener(null)
            followButton.visibility = if (section != null) View.VISIBLE else View.GONE
            section?.let { authorSection ->
                followButton.from = "group_member_list"
                followButton.setSection(authorSection)
                followButton.setFeedId(parentSection.remoteId)
                itemView.setOnClickListener {
                    SectionLinks.fromSection(authorSection)
                            .open(
                                    itemView.context,
                                    "group_member_list"
                            )
                }
            }
        }
    }

}
