/*
 * Builds the header description from a commentary result. It formats the follower metric when one
 * exists and joins it with the default description. The result is then set on the switcher's
 * header.
 */
package flipboard.gui.section

import flipboard.model.CommentaryResult
import res.R

class CommentaryHandler(private val defaultDescription: String?, private val instance: FastSectionSwitcher) : (CommentaryResult) -> Unit {
	override fun invoke(response: CommentaryResult) {
		this.handleCommentary(response)
	}

	fun handleCommentary(commentary: CommentaryResult) {
		// Only the first metric whose type is "follower" is used; a null metric list gives a null
		// description here.
		val stats = commentary.profileMetrics?.find { it.type == "follower" }
		var description: String? = stats?.let {
			SectionCoverUtil.formatMetric(instance.activity, stats)
		}
		// With no follower metric, the default is used alone. With both a metric and a non-blank
		// default, the result is the metric text, the separator string, then the default.
		if (description == null) {
			description = defaultDescription
		} else if (defaultDescription?.isNotBlank() == true) {
			description = "$description${instance.activity.getString(R.string.metric_description_separator)}$defaultDescription"
		}

		// set the description on the header from a posted runnable
		instance.header.post { instance.header.setDescription(description) }
	}
}
