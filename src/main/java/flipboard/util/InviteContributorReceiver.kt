/*
 * Logs an invite-contributor email share when its broadcast arrives. createIntent packs the
 * magazine remote id, partner id, invite link and navigation source as extras under fixed keys,
 * and onReceive reads the same keys back and passes them to MagazineActions.logEmailShare.
 */
package flipboard.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.gui.board.MagazineActions
import flipboard.toolbox.usage.UsageEvent

class InviteContributorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If the intent carries no extras, nothing is logged; a missing key is read as null.
        intent.extras?.run {
            MagazineActions.logEmailShare(
                UsageEvent.EventAction.invite_contributor,
                getString("extra_magazine_remote_id"),
                getString("extra_magazine_partner_id"),
                getString("extra_magazine_invite_link"),
                getString("extra_nav_from")
            )
        }
    }

    companion object {
        fun createIntent(context: Context, remoteId: String, partnerId: String?, inviteLink: String, navFrom: String): Intent {
            return Intent(context, InviteContributorReceiver::class.java).apply {
                putExtra("extra_magazine_remote_id", remoteId)
                putExtra("extra_magazine_partner_id", partnerId)
                putExtra("extra_magazine_invite_link", inviteLink)
                putExtra("extra_nav_from", navFrom)
            }
        }
    }
}
