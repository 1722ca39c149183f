/*
 * Receives broadcasts but ignores every intent, since onReceive has an empty body.
 */
package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PackageReplacedBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) { }
}
