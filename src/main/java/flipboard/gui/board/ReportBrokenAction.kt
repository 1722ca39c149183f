/*
 * Adapts an action list item tap into the report callback, always passing broken; the tapped
 * holder itself is ignored.
 */
package flipboard.gui.board

import flipboard.gui.board.AdReportingType as EndPage
import app.ads2.ActionListItemHolder

class ReportBrokenAction(
    private val callback: (EndPage) -> Unit
) : (ActionListItemHolder) -> Unit {
    override fun invoke(p1: ActionListItemHolder) {
        onReport(p1)
    }

    fun onReport(holder: ActionListItemHolder) {
        callback(EndPage.broken)
    }
}
