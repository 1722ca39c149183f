/*
 * Opens HomeCarouselActivity targeting the section's own remote id, ignoring both button
 * arguments.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselActivity.Action.SectionTarget
import flipboard.service.Section

internal class OpenTopicAction(
    private val section: Section,
    private val activity: FlipboardActivity,
    private val remoteId: String
) : (String?, Int?) -> Unit {
    override fun invoke(buttonText: String?, which: Int?) {
        // The section's remoteId picks the target, while the constructor's remoteId goes to
        // buildIntent as a separate argument.
        val target = SectionTarget(section.remoteId)
        activity.startActivity(HomeCarouselActivity.buildIntent(activity, remoteId, target))
    }
}
