/*
 * Inflates a join/joined TextView for one group section and keeps its background and label in step
 * with section.meta.isMember. A click takes one of three paths. With a pending account, it starts
 * login and then works out membership from the fetched communities. A member gets a leave
 * confirmation dialog, and anyone else gets the join bottom sheet. While attached, the button also
 * refreshes on SectionCreated events for the same section. LeaveGroupDialogListener calls the
 * unjoin API and clears the meta flag on success.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogCallback
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.service.UserRefreshTask
import flipboard.toolbox.usage.UsageEvent
import res.R
import io.reactivex.rxjava3.schedulers.Schedulers
import events.EditionChangedEvent
import app.android.util.MessageFormatter
import app.android.util.observeOnMainThread
import app.ads2.SignInHelper
import app.ads2.bindTo

/**
 * Manages the interactions for the join button on a group
 */
class JoinGroupButton(private val activity: FlipboardActivity, section: Section, private val navFrom: String) {
    /**
     * Inflated without a parent, so the owner of this object must add the view to a layout itself.
     */
    val button: TextView = LayoutInflater.from(activity).inflate(R.layout.community_join_button, null) as TextView

    init {
        // Sets the initial look from the meta at construction; later changes come through the
        // click paths and the event bus below.
        updateButton(section.meta.isMember)
        button.setOnClickListener {
            // The pending-account check comes first, so even a stored member flag does not open
            // the leave dialog until login has completed.
            if (SignInHelper.hasPendingAccount()) {
                AccountLoginActivity.startForResult(activity, "group", null, false, false, false, false, false, 1337) {
                    if (it.isSuccessful()) {
                        // after logging in, check if we're an automatic member
                        FlipboardManager.instance.flapClient.fetchCommunities()
                                .observeOnMainThread()
                                .doOnNext { communities ->
                                    val expectedMagazineTarget = section.meta.magazineTarget ?: section.meta.joinTarget
                                    // True when any fetched community's magazineTarget equals the
                                    // section's magazineTarget, or its joinTarget if
                                    // magazineTarget is null; an empty community list gives false.
                                    val isMember = communities.any { community ->
                                        community.magazineTarget == expectedMagazineTarget
                                    }

                                    // Stores the result on the section's meta, so later clicks and
                                    // other readers of this section see the same state.
                                    section.meta.isMember = isMember
                                    updateButton(isMember)
                                }
                                .subscribe(EditionChangedEvent())
                    }
                }
            } else if (section.meta.isMember) {
                showLeaveDialog(section)
            } else {
                showJoinSheet(section)
            }
        }
        button.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // Subscribes again on every attach, with the stream passed through bindTo(button).
                // The filter keeps only SectionCreated events for this section, such as the one
                // JoinConfirmAction posts after a join.
                Section.sectionEventsBus.events()
                        .bindTo(button)
                        .observeOnMainThread()
                        .filter { event ->
                            event is Section.SectionEvent.SectionCreated && event.section.isSameSection(section)
                        }
                        .doOnNext {
                            updateButton(section.meta.isMember)
                        }
                        .subscribe(EditionChangedEvent())
                // the section's meta may have come (SectionCreated) before the button was shown
                updateButton(section.meta.isMember)
            }

            override fun onViewDetachedFromWindow(view: View) {}
        })
    }

    private fun showJoinSheet(section: Section) {
        JoinGroupPrompt.showJoinBottomSheet(activity, section, navFrom)
    }

    private fun showLeaveDialog(section: Section) {
        val msg = MessageFormatter.format(activity.resources.getString(R.string.leave_group_message), section.displayTitle)
        val alertDialog = AlertDialogFragment()

        alertDialog.setTitle(R.string.leave_group_title)
        alertDialog.setMessage(msg)
        alertDialog.setNegativeButton(R.string.cancel)
        alertDialog.setPositiveButton(R.string.leave_group)
        // The listener keeps this JoinGroupButton so it can read navFrom and activity and call
        // updateButton after a successful leave.
        alertDialog.setDialogCallback(LeaveGroupDialogListener(section, this, alertDialog))
        alertDialog.show(activity, "leave_community_group")

        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }


    /**
     * The one place that maps the membership flag to both the background drawable and the label
     * text; every path in this class goes through it.
     */
    private fun updateButton(isMember: Boolean) {
        button.setBackgroundResource(if (isMember) R.drawable.join_button_background_joined
                                     else R.drawable.join_button_background)
        button.setText(activity.resources.getString(if (isMember) R.string.group_joined
                                                    else R.string.join_group))
    }

    internal class LeaveGroupDialogListener(
            private val section: Section,
            private val button: JoinGroupButton,
            private val alertDialog: AlertDialogFragment
    ) : DialogCallback() {
        override fun onPositive(dialog: DialogFragment) {
            UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.method, "tap_leave")
                    .set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.nav_from, button.navFrom)
                    .submit()

            // Starts at 0 and is set to 1 only in doOnNext, so the final usage event reports 1
            // after a response and 0 after an error.
            var success = 0
            // Calls unjoinCommunity with the section's joinTarget on the io scheduler and handles
            // the result on the main thread, where the button can be changed.
            FlipboardManager.instance.flapClient.api
                    .unjoinCommunity(section.meta.joinTarget)
                    .subscribeOn(Schedulers.io())
                    .bindTo(button.activity)
                    .observeOnMainThread()
                    .doOnNext {
                        success = 1
                        section.meta.isMember = false
                        button.updateButton(false)
                        User2.eventBus.post(UserRefreshTask(FlipboardManager.instance.currentUser))
                    }
                    .doOnError {
                        button.activity.getToaster().showError(button.activity.resources.getString(R.string.leave_group_error))
                    }
                    .doFinally {
                        // doFinally runs after completion, error or disposal, so each attempt logs
                        // a single leave_group event carrying the success value.
                        UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social)
                                .set(UsageEvent.CommonEventData.type, section.feedType)
                                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                                .set(UsageEvent.CommonEventData.success, success)
                                .set(UsageEvent.CommonEventData.nav_from, button.navFrom)
                                .submit()
                    }
                    .subscribe(EditionChangedEvent())
        }

        /**
         * Cancel only logs a tap_cancel click; membership and the button stay unchanged.
         */
        override fun onNegative(dialog: DialogFragment?) {
            UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.method, "tap_cancel")
                    .set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.nav_from, button.navFrom)
                    .submit()
        }
    }
}
