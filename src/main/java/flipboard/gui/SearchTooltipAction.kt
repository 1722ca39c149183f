/*
 * An action that marks the search-more-topics tooltip as seen in UserCommSeenStore.
 */
package flipboard.gui

import app.ads2.UserCommSeenStore

internal object SearchTooltipAction : () -> Unit {
    override fun invoke() {
        UserCommSeenStore.setSeen("search_more_topics_tooltip", true)
    }
}
