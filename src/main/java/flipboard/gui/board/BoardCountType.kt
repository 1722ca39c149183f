/*
 * Ties each board count to its index, the metric name it reports and the usage action it logs.
 */
package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

enum class BoardCountType(
    val index: Int,
    val metricType: String,
    val usageType: UsageEvent.EventAction
) {
    MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_magazines),
    STORYBOARDS(1, "packageCount", UsageEvent.EventAction.tap_storyboards)
}
