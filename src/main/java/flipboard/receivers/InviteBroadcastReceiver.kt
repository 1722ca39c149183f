/*
 * Records a create-invite-link usage event when the receiver fires, tagging it with the package of
 * the app picked in the share chooser when the intent carries one; on API level 21 and below
 * nothing is recorded.
 */
package flipboard.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import flipboard.toolbox.usage.UsageEvent

class InviteBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (Build.VERSION.SDK_INT > 21) {
            val component: ComponentName? = intent?.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
            val value = UsageEvent.create(UsageEvent.EventAction.create_invite_link, UsageEvent.EventCategory.general)
            component?.let {
                value.set(UsageEvent.CommonEventData.target_id, it.packageName)
            }
            value.submit()
        }
    }

    companion object
}
