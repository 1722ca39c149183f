/*
 * Builds a vertical view with a prompt naming the section and a join button. Tapping the button
 * disables it while a join request for the section's join target is subscribed on the IO pool. On
 * success it shows a toast and runs the callback, and on error it re-enables the button. Either
 * way, it logs a usage event with the outcome.
 */
package app.community

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.schedulers.Schedulers
import app.ads2.bindTo
import app.android.util.observeOnMainThread
import res.R

/** Content of the join-group bottom sheet: the group's name and a join button that joins through the API, then runs [onJoined]. */
class JoinGroupSheet(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val navFrom: String,
    private val onJoined: () -> Unit
) {
    private val joinButton = TextView(activity)
    val view: View

    init {
        val column = LinearLayout(activity)
        column.orientation = LinearLayout.VERTICAL
        val message = TextView(activity)
        message.text = activity.getString(R.string.join_group_prompt_message, section.displayTitle)
        column.addView(message)
        joinButton.setText(R.string.join_group)
        joinButton.setOnClickListener { join() }
        column.addView(joinButton)
        view = column
    }

    private fun join() {
        joinButton.isEnabled = false
        // Set to 1 in the next-handler and read in doFinally, so the usage event records 0 when
        // the request fails or ends without emitting.
        var success = 0
        FlipboardManager.instance.flapClient.api
            .joinCommunity(section.meta.joinTarget)
            .subscribeOn(Schedulers.io())
            .bindTo(view)
            .observeOnMainThread()
            .doOnNext {
                success = 1
                activity.getToaster().showSuccess(activity.getString(R.string.group_joined))
                onJoined()
            }
            .doOnError {
                // Re-enabling on error lets the user retry; after a success the button stays
                // disabled.
                joinButton.isEnabled = true
            }
            .doFinally {
                UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social)
                    .set(UsageEvent.CommonEventData.type, section.feedType)
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.success, success)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
            }
            .subscribe(EditionChangedEvent())
    }
}
