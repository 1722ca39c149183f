/*
 * Maps a sidebar group to a lazy sequence over its render hints.
 */
package flipboard.service

import flipboard.model.SidebarGroup

internal object RenderHintsMapper : Function1<SidebarGroup, Sequence<SidebarGroup.RenderHints>> {
    override fun invoke(it: SidebarGroup) = it.renderHints.asSequence()
}
