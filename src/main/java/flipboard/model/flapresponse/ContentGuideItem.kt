/*
 * One content guide entry; every field except the follower count may be null.
 */
package flipboard.model.flapresponse

import flipboard.model.Image

import flipboard.model.BaseFavorites

class ContentGuideItem(
		val type: String?,
		val service: String?,
		val title: String?,
		val remoteid: String?,
		val image: Image?,
		val authorImage: Image?,
		val description: String?,
		val followers: Int,
		val feedType: String?
) : BaseFavorites()
