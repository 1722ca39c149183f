/*
 * A nullable title with TopicInfo subsections, an empty list by default.
 */
package flipboard.model.flapresponse

import flipboard.model.TopicInfo

import flipboard.model.BaseFavorites

class TopicGroup(val title: String?, val subsections: List<TopicInfo> = emptyList()) : BaseFavorites()
