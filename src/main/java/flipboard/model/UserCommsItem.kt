/*
 * Describes one user message and decides whether it can be shown. isValid first rejects an accept
 * action that fails its own check. It then applies rules for each message type on the title, the
 * display style and the action.
 */
package flipboard.model

import flipboard.gui.PopoverWindow

data class UserCommsItem(
    val id: String,
    val type: UserCommsType,
    val title: String?,
    val description: String?,
    val displayStyleType: UserCommsDisplayType?,
    val acceptButtonTitle: String?,
    val closeButtonTitle: String?,
    val acceptButtonAction: UserCommsAction?,
    val pages: List<UserCommsPage>?,
    val duration: Int = 0,
    val orientation: PopoverWindow.Orientation = PopoverWindow.Orientation.VERTICAL
) {

    fun isValid(): Boolean {
        // A null action passes here; only an action that is present but invalid fails.
        acceptButtonAction?.let { if (!it.isValid()) return false }

        when (type) {
            UserCommsType.DIALOG -> if (title.isNullOrEmpty()) return false
            UserCommsType.DIRECT_RESPONSE -> {
                // A null display style also fails, since it equals neither TOAST nor SNACKBAR.
                if (displayStyleType != UserCommsDisplayType.TOAST
                    && displayStyleType != UserCommsDisplayType.SNACKBAR
                ) {
                    return false
                }
                if (title.isNullOrEmpty()) return false
            }
            UserCommsType.EDU -> when (displayStyleType) {
                UserCommsDisplayType.FULL_SCREEN -> {
                    if (title.isNullOrEmpty()) return false
                    // Full-screen EDU must have an action, and that action must be valid; a null
                    // action fails.
                    if (acceptButtonAction?.isValid() != true) return false
                }
                UserCommsDisplayType.SLIDE_UP_SHEET -> {
                    // no-op
                }
                else -> return false
            }
            UserCommsType.TOOLTIP -> {
                // Tooltips need a title, and the style must be null or HINT, so a TOAST tooltip
                // fails.
                if (title.isNullOrEmpty() || !(displayStyleType == null || displayStyleType == UserCommsDisplayType.HINT)) {
                    return false
                }
            }
        }

        return true
    }
}
