package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.res3.LayoutRes
import flipboard.model.TopicInfo

/**
 * Adapter that displays [TopicTagView]s and indicates if they are selected or not.
 */
class TopicAdapter(private val selectionChangedListener: SelectionChangedListener?)
    : ListAdapter<TopicInfo, TopicTagViewHolder>(TopicDiffCallback()) {

    /**
     * Membership uses TopicInfo equality, and mutableSetOf keeps insertion order, so first() is
     * the earliest selection.
     */
    private val selectedTopics = mutableSetOf<TopicInfo>()
    private var maxSelectionCount: Int? = null
    private var onLimitReached: ((String) -> Unit)? = null
    private var autoSelectFirst: Boolean = false
    private var autoSelectDone = false

    fun getSelectedTopics(): Set<TopicInfo> {
        // Returns the live set, so later toggles show through to anyone holding it.
        return selectedTopics
    }

    override fun onBindViewHolder(holder: TopicTagViewHolder, position: Int) {
        val topic = getItem(position)
        with(holder.topicTagView) {
            setTopicText(topic.title)
            isSelected = topic in selectedTopics
            setOnClickListener {
                toggleSelection(holder, topic)
            }
        }
        // Runs at most once for the adapter's lifetime, on the first bind of position 0, even if
        // the list is replaced.
        if (autoSelectFirst && !autoSelectDone && position == 0) {
            autoSelectDone = true
            toggleSelection(holder, topic)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicTagViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutRes.topicTagLayout, parent, false) as TopicTagView
        return TopicTagViewHolder(view)
    }

    private fun toggleSelection(holder: TopicTagViewHolder, topic: TopicInfo) {
        // The limit only blocks adding. It checks the tag view's selected state, so deselecting is
        // always allowed.
        val limitReached = maxSelectionCount?.let { maxSelectionCount ->
            !holder.topicTagView.isSelected && (selectedTopics.size + 1 > maxSelectionCount)
        } == true
        if (limitReached) {
            onLimitReached?.invoke(selectedTopics.first().title)
        } else if (selectedTopics.contains(topic)) {
            // If the topic is already selected, remove it from the list and unselect the tag view.
            selectedTopics.remove(topic)
            holder.topicTagView.isSelected = false
        } else {
            // If the topic is not selected, add it to the list and select the tag view.
            selectedTopics.add(topic)
            holder.topicTagView.isSelected = true
        }
        // Fires on every click, including when the limit blocked the change.
        selectionChangedListener?.onSelectionChanged(selectedTopics)
    }

    fun setMaxSelectionCount(maxSelectionCount: Int?) {
        this.maxSelectionCount = maxSelectionCount
    }

    fun setOnLimitReached(onLimitReached: ((String) -> Unit)?) {
        this.onLimitReached = onLimitReached
    }

    fun setAutoSelectFirst(autoSelectFirst: Boolean) {
        this.autoSelectFirst = autoSelectFirst
    }

    /** Interface to notify when a topic is selected or unselected. */
    interface SelectionChangedListener {
        fun onSelectionChanged(selectedTopics: Set<TopicInfo>)
    }
}
