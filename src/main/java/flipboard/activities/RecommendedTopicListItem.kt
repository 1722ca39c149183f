/*
 * A TypedItem with type code 2 and the given topic name.
 */
package flipboard.activities

class RecommendedTopicListItem(topicName: String?): TypedItem(2, topicName)
