package flipboard.gui.board

import flipboard.model.TopicInfo

/**
 * A group of topics and magazines shown by the topic picker.
 * @param topicGroupTitle The text for the topic group header.
 * @param magazineGroupTitle The text for the optional magazine group header.
 */
class TopicPickerGroup(
    val topicGroupTitle: String?,
    val magazineGroupTitle: String? = null,
    var isExpandedTopics: Boolean = false,
    var isExpandedMagazines: Boolean = false,
    val topics : MutableList<TopicInfo> = ArrayList<TopicInfo>(),
    val magazines : MutableList<TopicInfo> = ArrayList<TopicInfo>(),
)
