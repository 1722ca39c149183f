/*
 * Rejects every id when the current user has no Flipboard account. Otherwise it passes any id
 * except articles, favorite and videos, and null passes too.
 */
package flipboard.gui.board

import flipboard.service.FlipboardManager

object SectionFilter: (String?) -> Boolean {
    override fun invoke(p1: String?): Boolean {
        return !FlipboardManager.instance.currentUser.hasNoFlipboardAccount() && p1 != "articles" && p1 != "favorite" && p1 != "videos"
    }
}
