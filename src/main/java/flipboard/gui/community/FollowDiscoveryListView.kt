/*
 * A vertical layout that shows a header and then as many suggested topic rows as fit in the
 * available height, replacing a row with a reserve topic after that row is followed. bindTopics
 * fills the shared remainingTopicsToShow queue and binds rows in order. onMeasure hides rows that
 * don't fit and drops each shown topic from the queue, so only off-screen topics stay in reserve.
 * replaceTopic is set as each row's onFollow callback; it takes the oldest queued topic and fades
 * it into the followed row. onFinishInflate creates the rows, so it must run before bindTopics,
 * and onLayout stacks everything top to bottom.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import app.community.SuggestedSectionView
import app.community.followDiscoveryLog
import flipboard.gui.MarginLayout
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.SectionLinkItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads2.DebugLogger as Logger
import res.Dimens
import res.Ids

/**
 * A list of suggested topics to follow.
 */
class FollowDiscoveryListView(
    context: Context,
    attrs: AttributeSet
) : MarginLayout(context, attrs) {

    /**
     * Kept from bindTopics so replaceTopic can bind reserve topics against the same section.
     */
    private var section: Section? = null

    var sectionViewUsageTracker: SectionViewTracker? = null

    /**
     * When set, onMeasure uses this instead of the parent's height spec as both the height budget
     * and the reported height.
     */
    var maxHeight: Int? = null

    /**
     * Insertion-ordered and keyed by remoteId, so replaceTopic hands out reserve topics in their
     * incoming order. A repeated remoteId keeps a single entry in its first position.
     */
    private val remainingTopicsToShow = LinkedHashMap<String, SectionLinkItem<FeedItem>>()

    private val headerContainer by bindView<View>(Ids.follow_discovery_header)

    private val topicViews: MutableList<SuggestedSectionView> = ArrayList()

    private val childViewMargin by bindDimen(Dimens.follow_discovery_child_margin)

    private val space by bindDimen(Dimens.follow_discovery_item_space)

    fun bindTopics(section: Section, item: FranchiseItem<FeedItem>) {
        this.section = section
        // Clears state from any earlier bind so old topics and rows don't leak into the new list.
        remainingTopicsToShow.clear()
        topicViews.forEach { it.visibility = View.GONE; it.item = null }

        val topics = item.items.filterIsInstance<SectionLinkItem<FeedItem>>()
        // A topic with no matching user section counts as unfollowed.
        val unfollowedTopics = topics.filterNot {
            FlipboardManager.instance.user.findSectionByRemoteId(it.sectionLink.remoteId)?.isFollowing() ?: false
        }

        // If there are any unfollowed topics to show, show those. Otherwise show all.
        val topicsToShow =
            unfollowedTopics.ifEmpty { topics}

        // Show initial topics.
        if (topicsToShow.isNotEmpty()) {
            val log = followDiscoveryLog
            if (log.isEnabled) {
                Log.d(
                    if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                    "${topicsToShow.size} topics to show: ${topicsToShow.map { "[${it.title}]" }}\n" +
                            "Original list (${topics.size}): ${topics.map { "[${it.title}]" }}"
                )
            }

            // Queue every topic; the ones shown in the initial list are removed again in onMeasure.
            topicsToShow.forEach {
                this.remainingTopicsToShow[it.remoteId] = it
            }

            // Then populate initial topics.
            topicViews.zip(topicsToShow).forEach { (view, topic) ->
                view.visibility = View.VISIBLE
                view.bind(topic, section)
                // Following a topic in this row triggers replaceTopic with this row as the
                // argument.
                view.onFollow = ::replaceTopic
            }
        } else {
            val log = followDiscoveryLog
            if (log.isEnabled) {
                Log.d(
                    if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                    "No topics to show\nOriginal list (${topics.size}): ${topics.map { "[${it.title}]" }}"
                )
            }
        }
    }

    private fun replaceTopic(topic: SuggestedSectionView) {
        // With nothing in reserve, the followed row keeps its current topic.
        val key = remainingTopicsToShow.keys.firstOrNull() ?: return
        // Removed right away, not when the fade ends, so a second follow during the 500 ms delay
        // takes the next topic.
        val item = remainingTopicsToShow.remove(key) ?: return
        topic.animate()
                .alpha(0f)
                .setStartDelay(500)
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setListener(object : AnimatorListenerAdapter() {
                    /**
                     * Replaces the topic in the view and resets the animation states.
                     */
                    override fun onAnimationEnd(animation: Animator) {
                        val log = followDiscoveryLog
                        if (log.isEnabled) {
                            Log.d(
                                if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                                "Replacing topic: [${topic.item?.title}] -> [${item.title}]\n" +
                                        "Remaining reserve topics (${remainingTopicsToShow.size}): " +
                                        "${remainingTopicsToShow.values.map { "[${it.title}]" }}"
                            )
                        }
                        // Rebinding at the end of the fade-out swaps the content while the row is
                        // fully transparent.
                        topic.bind(item, section)
                        // The listener is cleared so this fade-in's end doesn't run the swap
                        // again.
                        topic.animate()
                            .alpha(1f)
                            .setDuration(300)
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .setListener(null)
                            .setStartDelay(500)
                            .start()
                    }
                })
                .start()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Topic views start hidden and are shown once topics are bound.
        (1 until 11).forEach { index ->
            SuggestedSectionView(context).also {
                topicViews += it
                addView(it)

                val topMargin = if (index == 1) childViewMargin else space
                (it.layoutParams as MarginLayoutParams).let { lp ->
                    lp.setMargins(lp.leftMargin, topMargin, lp.rightMargin, lp.bottomMargin)
                    // Reassigning the params makes the changed top margin take effect.
                    it.layoutParams = lp
                }

                it.visibility = View.GONE
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val x = paddingLeft
        var currentY = paddingTop
        // This is the right edge inside the padding, not a width: for l=0, r=1080 and
        // paddingRight=24 it is 1056.
        val boundingWidth = r - l - paddingRight

        listOf(
            headerContainer,
            *topicViews.toTypedArray()
        ).forEach {
            // Each view is placed at currentY, and the height it returns moves the next view down.
            // Rows set to GONE in onMeasure are still passed here.
            val height = MarginLayout.layoutVertically(it, currentY, x, boundingWidth, Gravity.CENTER)
            currentY += height
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = maxHeight
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = if (maxHeight != null) {
            // Building an AT_MOST spec and reading its size back gives maxHeight itself, so
            // maxHeight=800 yields 800 whatever the parent offers.
            MeasureSpec.getSize(MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        val candidateHeight = height - paddingTop - paddingBottom

        // We need to measure the header separately and subtract its height before we measure the rest of the items.
        measureChildView(headerContainer, widthMeasureSpec, heightMeasureSpec)
        // The height left for topic rows after the header.
        var measuredHeight = candidateHeight - MarginLayout.measuredHeightWithMargins(headerContainer)

        topicViews.forEach {
            measureChildWithMargins(
                it,
                widthMeasureSpec,
                0,
                heightMeasureSpec,
                0
            )

            val childHeight = MarginLayout.measuredHeightWithMargins(it)
            // Example: budget 1000, header 200, leaving 800; rows of 250 fill 750 with three, and
            // a fourth is hidden because 250 > 50. Rows are checked one at a time, so a later,
            // shorter row could still fit. Rows with no topic are always hidden.
            if (it.item != null && measuredHeight >= childHeight) {
                it.visibility = View.VISIBLE
                measuredHeight -= childHeight

                val section = it.item
                if (section != null) {
                    // A topic already on screen must not come back as a replacement. Measuring
                    // again finds it already gone, so the log line only appears the first time.
                    val removed = remainingTopicsToShow.remove(section.remoteId)
                    if (removed != null) {
                        val log = followDiscoveryLog
                        if (log.isEnabled) {
                            Log.d(
                                if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                                "Showing [${section.title}] in initial list"
                            )
                        }
                    }
                }
            } else {
                it.visibility = View.GONE
            }
        }

        // Reports the whole height budget rather than the height the visible rows use.
        setMeasuredDimension(width, height)
    }
}
