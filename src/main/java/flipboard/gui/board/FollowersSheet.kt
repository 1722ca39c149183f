/*
 * When invoked, builds a bottom sheet holding the followers view for the current user and shows
 * it. The user's uid and the name of their "flipboard" account are passed in, with null if that
 * account is absent. Each opening submits one tap_followers profile event.
 */
package flipboard.gui.board

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import followers.FollowersSection

class FollowersSheet(val context: Context) : (() -> Unit) {
    override fun invoke() {
        val dialog = BottomSheetDialog(context)
        val user = FlipboardManager.instance.currentUser
        dialog.setContentView(
            FollowersSection(
                context,
                user.uid,
                user.findAccount("flipboard")?.name
            ).contentView
        )
        dialog.show()
        UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
    }
}
