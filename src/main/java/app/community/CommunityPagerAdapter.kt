/*
 * Backs a two-page pager in which page 0 shows members and page 1 shows experts. Each page is a
 * vertical RecyclerView with its own ContributorsAdapter for the same section. Both lists are
 * built once in init and reused, so instantiateItem only attaches an existing list and destroyItem
 * detaches it. Callers pass data through setMembers and setExperts and register bottom-reached
 * callbacks, all of which go straight to the matching adapter.
 */
package app.community

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.service.Section
import res.R
import app.ads2.findActivity

/**
 * Paged adapter to show the list of members and experts in tabs.
 */
class CommunityPagerAdapter(
        private val activity: FlipboardActivity,
        private val section: Section
) : PagerAdapter() {

    private val membersAdapter = ContributorsAdapter(activity, TYPE_MEMBERS, section)
    private val expertsAdapter = ContributorsAdapter(activity, TYPE_EXPERTS, section)
    private val membersList: RecyclerView
    private val expertsList: RecyclerView

    /**
     * Fixed at two pages; instantiateItem and getPageTitle treat position 0 as members and every
     * other position as experts.
     */
    override fun getCount() = 2

    /**
     * The identity check works because instantiateItem returns the page view itself as its key
     * object.
     */
    override fun isViewFromObject(view: View, any: Any) = view === any

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val list = if (position == 0) membersList else expertsList
        container.addView(list)
        return list
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        container.removeView(any as View)
    }

    override fun getPageTitle(position: Int) = if (position == 0) {
        activity.resources.getString(R.string.community_group_all_members)
    } else {
        activity.resources.getString(R.string.community_group_experts)
    }

    fun setMembers(members: List<Commentary>) {
        membersAdapter.addContributors(members)
    }

    fun setExperts(experts: List<Commentary>) {
        expertsAdapter.addContributors(experts)
    }

    /**
     * Runs after the property initialisers above it, so both adapters already exist when they are
     * attached here.
     */
    init {
        membersList = RecyclerView(activity)
        membersList.layoutManager = LinearLayoutManager(membersList.findActivity(), LinearLayoutManager.VERTICAL, false)
        membersList.adapter = membersAdapter

        expertsList = RecyclerView(activity)
        expertsList.layoutManager = LinearLayoutManager(expertsList.findActivity(), LinearLayoutManager.VERTICAL, false)
        expertsList.adapter = expertsAdapter
    }

    fun setOnMembersBottomReached(func: () -> Unit) = membersAdapter.setOnEndReached(func)

    fun setOnExpertsBottomReached(func: () -> Unit) = expertsAdapter.setOnEndReached(func)

    companion object {
        private const val TYPE_MEMBERS = "members"
        private const val TYPE_EXPERTS = "experts"
    }
}
