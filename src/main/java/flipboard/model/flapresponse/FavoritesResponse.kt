package flipboard.model.flapresponse

import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult

import com.google.gson.annotations.SerializedName

/**
 * The favorites response, with its opt-outs under "optout"
 *
 */
class FavoritesResponse(
		val results: List<FeedSection>?,
		@SerializedName("optout")
		val optOut: OptOutsResults?,
		val version: Int = 0
) : FlapObjectResult<Any>()
