/*
 * Holds a non-null list of TopicGroup entries, each with topic subsections.
 */
package flipboard.model.flapresponse

import flipboard.model.BaseFavorites

class CustomizeBoardResponse(val groups: List<TopicGroup>) : BaseFavorites()
