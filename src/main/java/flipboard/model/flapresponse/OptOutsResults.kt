package flipboard.model.flapresponse

import flipboard.model.FeedSection

import com.google.gson.annotations.SerializedName

/**
 * The results returned within the favorites optout field
 *
 */
data class OptOutsResults(
	@SerializedName("results")
	val feedSections: List<FeedSection>?
)
