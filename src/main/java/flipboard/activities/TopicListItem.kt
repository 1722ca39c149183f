/*
 * A TypedItem with type code 1 and the given topic name.
 */
package flipboard.activities

class TopicListItem(topicName: String?): TypedItem(1, topicName)
