/*
 * Holds three nullable TopicInfo lists and reports whether any of them has content.
 */
package flipboard.model.flapresponse

import app.android.util.isNotEmpty

import flipboard.model.TopicInfo

import flipboard.model.BaseFavorites

class RecommendedBoards(
		val recommendedResults: List<TopicInfo>?,
		val editorialResults: List<TopicInfo>?,
		val boards: List<TopicInfo>?
) : BaseFavorites() {

	/**
	 * False only when every one of the three lists is null or empty.
	 */
	val isValid: Boolean
		get() = !recommendedResults.isNullOrEmpty() || !editorialResults.isNullOrEmpty() || !boards.isNullOrEmpty()
}
