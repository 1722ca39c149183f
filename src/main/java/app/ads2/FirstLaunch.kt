/*
 * Runs the first-launch setup. startFirstLaunch checks connectivity, shows a progress dialog and,
 * on a background thread, turns the configured default sections and the pending first-run sections
 * into user sections. refreshSections then pins and saves every user section and refreshes the
 * cover stories plus the first two sections, all reporting to one shared ActivityObserver. That
 * observer either opens the tiles page once a refreshed section has items, or shows an error
 * dialog whose neutral button restarts the flow. The two flags on the object outlive a single run
 * and are reset by onChanged.
 */
package app.ads2

import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import android.content.Intent
import app.android.util.Observer
import app.res3.StringRes
import flipboard.model.ConfigService
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.home.RaldaTecActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import userstate.UserStateHolder

object FirstLaunch {

    /**
     * Set once the tracking and cleanup after a successful launch have run, so they run at most
     * once until applyFirstLaunchSections or onChanged clears it.
     */
    private var firstLaunchShown = false
    /**
     * When true, the next successful launch skips tracking and cleanup; the observer sets it back
     * to false after every navigation.
     */
    var handled = false

    /** Called when the first-launch flag in the preferences changes: the first-launch flow may show again. */
    fun onChanged() {
        firstLaunchShown = false
        handled = false
    }

    /**
     * Runs on the background thread started by startFirstLaunch. Clearing firstLaunchShown here
     * lets the post-launch cleanup run again for this attempt, including retries from the error
     * dialog.
     */
    private fun applyFirstLaunchSections(activity: FlipboardActivity, firstLaunch: ConfigFirstLaunch?, sections: Set<FirstRunSection>?) {
        firstLaunchShown = false
        val firstRunSections = ArrayList(sections)
        // On phones the topic picker defaults are used when the config has them; tablets, or a
        // config without them, use DefaultSections, and a null config gives no defaults.
        val defaultSections = if (!FlipboardManager.instance.isTabletDevice &&
            firstLaunch != null && firstLaunch.TopicPickerDefaultSections != null)
            firstLaunch.TopicPickerDefaultSections
        else
            firstLaunch?.DefaultSections ?: emptyList()

        // Default sections of known services are inserted from index 2 on, all others are appended
        var defaultSectionMinimumIndex = 2
        for (defaultSection in defaultSections) {
            if (FlipboardManager.instance.isServiceKnown(defaultSection.remoteid)) {
                // The insert index is clamped to the list size. Example: with one section present,
                // the first known default goes to index 1 (2 > 1) and the next to index 2 (3 > 2),
                // so on short lists they end up appended in order; with five sections they land at
                // 2, 3 and 4.
                firstRunSections.add(if (defaultSectionMinimumIndex > firstRunSections.size) firstRunSections.size else defaultSectionMinimumIndex, defaultSection)
                defaultSectionMinimumIndex++
            } else {
                firstRunSections.add(defaultSection)
            }
        }

        // Keep only the sections that do not belong to a known service
        val topicsToAdd = ArrayList<FirstRunSection>()
        for (firstRunSection in firstRunSections) {
            if (!FlipboardManager.instance.isServiceKnown(firstRunSection.remoteid)) {
                topicsToAdd.add(firstRunSection)
            }
        }

        // first create all the sections
        val sectionsToAdd = topicsToAdd.map { topic -> Section(topic, topic.title) }

        sectionsToAdd.withIndex().forEach { (index, section) ->
            val isLast = index == sectionsToAdd.size - 1
            // The third argument is true only for the final section, e.g. with three topics only
            // index 2 gets it.
            FlipboardManager.instance.user.addSection(section, true, isLast, "firstlaunch", null, null)
        }

        // refresh all the sections
        refreshSections(activity, FlipboardManager.instance.user.sections)
    }

    private fun refreshSections(activity: FlipboardActivity, sections: List<Section>) {
        for (section in sections) {
            section.setTocPinned(true)
            FlipboardManager.instance.user.saveSection(section)
        }

        // Capacity 3 is the cover stories plus at most two sections; with fewer user sections the
        // list is shorter.
        val sectionsToRefresh = ArrayList<Section>(3)
        sectionsToRefresh.add(FlipboardManager.instance.user.coverStories)
        for (section in sections.take(2)) {
            sectionsToRefresh.add(section)
        }

        // Ids of every user section go along, even those not in sectionsToRefresh.
        val sectionRefids = sections.map { section -> section.remoteId }.toList()

        // One observer instance listens to every refreshed section, so its flags decide which
        // section's result is acted on.
        FeedUpdater.refreshSections(sectionsToRefresh, true, false, -1, sectionRefids, emptyMap(), ActivityObserver(activity))
    }

    private class ActivityObserver constructor(private val activity: FlipboardActivity) : Observer<Section, Section.SectionMessage, Any> {
        private var exception: Exception? = null
        private var done = false
        private var dialogShown = false

        override fun update(observable: Section, msg: Section.SectionMessage, arg: Any?) {
            when (msg) {
                Section.SectionMessage.IN_PROGRESS -> {
                    // True means the refresh is still running. Only the finished message is
                    // handled, and the observer then detaches from that section.
                    val refreshing = arg as Boolean
                    if (refreshing) {
                        return
                    }
                    observable.removeObserver(this)

                    // After one section succeeded, later ones are ignored. done is assigned before
                    // the dialogShown check, so a section finishing with items after the error
                    // dialog is up only records it and does not navigate.
                    if (done) {
                        return
                    }
                    done = observable.hasItems()
                    if (dialogShown) {
                        return
                    }

                    if (done) {
                        FlipboardManager.instance.runOnUiThread {
                            FlipboardManager.instance.markFirstLaunchDone()
                            val intent = RaldaTecActivity.buildIntent(activity, RaldaTecActivity.Action.OPEN_TILES_PAGE)
                            // Clearing the task leaves the tiles page as the only activity, so
                            // back cannot return to first launch.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            activity.finish()
                            activity.startActivity(intent)

                            // The cleanup empties firstRunSections, so a later startFirstLaunch
                            // adds no pending topics.
                            if (!handled && !firstLaunchShown) {
                                firstLaunchShown = true
                                SignInHelper.trackFirstLaunch("firstlaunch")
                                FlipboardManager.instance.firstLaunchPending = false
                                FlipboardManager.instance.firstRunSections.clear()
                                GlobalPrefs.globalSharedPrefs.edit().remove("key_playstore_flipit_redirect").apply()
                            }
                            handled = false
                        }
                    } else {
                        // No section got items: show an error dialog
                        dialogShown = true
                        FlipboardManager.instance.runOnUiThread {
                            activity.dismissProgressDialog()
                            val builder = AlertDialogBuilder(activity)
                            builder.setTitleFromRes(StringRes.first_launch_error_title)
                            builder.setMessage(StringRes.first_launch_failed_message)
                            builder.setPositiveButton(StringRes.ok_button, null)
                            // The retry reruns startFirstLaunch with a fresh observer,
                            // connectivity check included.
                            builder.setNeutralButton(StringRes.first_launch_error_action) { _, _ ->
                                startFirstLaunch(activity)
                            }
                            activity.showAlertDialog(builder)
                        }
                    }
                }
                Section.SectionMessage.EXCEPTION -> {
                    // Only the first exception is kept; later ones are dropped.
                    if (exception == null) {
                        exception = arg as Exception
                    }
                }
                else -> Unit
            }
        }
    }

    @JvmStatic
    fun startFirstLaunch(flipboardActivity: FlipboardActivity) {
        // Offline: only the error dialog is shown, and no preference or section is written.
        if (!FlipboardManager.instance.syncManager.isConnected()) {
            val dialog = AlertDialogFragment()
            dialog.setTitle(StringRes.first_launch_error_title)
            dialog.setMessage(flipboardActivity.getString(StringRes.first_launch_offline_message))
            dialog.setPositiveButton(StringRes.ok_button)
            dialog.show(flipboardActivity.supportFragmentManager, "error")
            return
        }

        flipboardActivity.newProgressBuilder().setMessage(StringRes.first_launch_loading_message).show()

        // Written before the background work starts, so it stays set even if the refresh later
        // fails.
        GlobalPrefs.globalSharedPrefs.edit().putBoolean("fresh_user", true).apply()
        FlipboardManager.instance.runInBackground {
            applyFirstLaunchSections(flipboardActivity, UserStateHolder.getConfigFirstLaunch(), FlipboardManager.instance.firstRunSections)
        }
    }

}
