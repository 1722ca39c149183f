/*
 * Keeps the per-activity state for the section screen: the nav origin, a ready flag, and three
 * Section-keyed maps that the SectionStateStore getters return directly rather than as copies.
 * showBranchDialog reads cached branch properties and works out which of the topic section and the
 * inviting user's section are still unfollowed. It offers those as pre-checked choices in a dialog
 * and logs an enter event. When the dialog is dismissed, applyBranchProperties logs the exit, and
 * after OK it follows each section that is still checked.
 */
package flipboard.activities

import android.content.Context
import model.BranchProperties
import com.flipboard.branch.BranchRepository
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.gui.section.SectionViewTracker
import flipboard.model.UserCommsType
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.R
import app.ads2.DebugLogger
import app.ads2.SectionStateStore
import app.ads2.setUpperTitle

class SectionFeedViewModel(private val branchRepository: BranchRepository, private val flipboardManager: FlipboardManager) : PageStateViewModel(), SectionStateStore {
    var navFrom = "unknown"

    override fun getSectionLabels(): MutableMap<Section, String> {
        return sectionNames
    }

    override fun getSectionFlags(): MutableMap<Section, Boolean> {
        return followStates
    }

    private var ready = false

    override fun isReady(): Boolean = ready

    /**
     * Stores the argument as the ready flag. SectionActivity passes true before opening a
     * preselected item, so isReady reports true afterwards.
     */
    override fun setAllSections(suppress: Boolean) {
        ready = suppress
    }

    /**
     * Reports the nav origin as the selected section.
     */
    override fun getSelectedSection(): String? = navFrom

    override fun getSectionStyles(): MutableMap<Section, SectionViewTracker> {
        return sectionStates
    }

    private val sectionStates = mutableMapOf<Section, SectionViewTracker>()
    private val followStates = mutableMapOf<Section, Boolean>()
    private val sectionNames = mutableMapOf<Section, String>()

    fun showBranchDialog(context: Context) {
        // With no cached properties, no dialog is shown and nothing is logged.
        val branchProperties = branchRepository.loadCachedProperties(context) ?: return
        // The topic label is its name prefixed with '#'. The map keys double as the dialog's item
        // labels.
        val sId = "#${branchProperties.topicName}"
        val userName = branchProperties.userName
        val message: String
        val sections = mutableMapOf<String, Boolean>()
        val topicSection = flipboardManager.currentUser.getOrCreateSectionByRemoteId(branchProperties.remoteId)
        val userSection = flipboardManager.currentUser.getOrCreateSectionByRemoteId(branchProperties.userFromId)
        // If neither section is followed, both are offered under the plural title, which uses only
        // the text before the first space of the user name. If only the topic is unfollowed, the
        // singular title names the topic. If both are followed, nothing is shown or logged.
        if (topicSection.isFollowing().not()) {
            sections[sId] = true
            if (userSection.isFollowing().not()) {
                sections[userName] = true
                val resMessage = context.getString(R.string.invite_dialog_title_multiple)
                val addedUserName = userName.split(" ")
                message = String.format(resMessage, sId, addedUserName.first())
            } else {
                message = String.format(context.getString(R.string.invite_dialog_title_singular), sId)
            }
        } else if (userSection.isFollowing()) {
            DebugLogger.mainLogger.debug("Tried to show a branch dialog when the user already followed both sections")
            return
        } else {
            // Only the user is left to follow
            sections[userName] = true
            message = String.format(context.getString(R.string.invite_dialog_title_singular), userName)
        }

        // mutableMapOf keeps insertion order, so these keys line up index by index with the values
        // array passed to the dialog, topic first.
        val keys = sections.keys.toTypedArray()

        // These are captured by the dialog callbacks. Only the OK button sets positive, so
        // cancelling or backing out still reaches applyBranchProperties, with positive false.
        var followTopic = false
        var followUser = false
        var positive = false
        MaterialAlertDialogBuilder(context)
                .setUpperTitle(message)
                .setMultiChoiceItems(keys,
                        sections.values.toBooleanArray()) { _, which, isChecked -> sections[keys[which]] = isChecked }
                .setPositiveButton(R.string.ok_button) { _, _ ->
                    followTopic = sections[sId] ?: false
                    // A key missing from the map, such as an already followed section, counts as
                    // not chosen.
                    followUser = sections[userName] ?: false
                    positive = true
                }
                .setOnDismissListener { applyBranchProperties(branchProperties, positive, followTopic, followUser) }
                .setNegativeButton(R.string.cancel_button, null)
                .show()
        // The enter event is submitted as soon as the dialog is shown, without waiting for the
        // user's answer.
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        event.set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
        event.submit()
    }

    private fun applyBranchProperties(
            branchProperties: BranchProperties,
            it: Boolean,
            followTopic: Boolean,
            followUser: Boolean
    ) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        event.set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
        // success is 1 when the user pressed OK and 0 otherwise.
        event.set(UsageEvent.CommonEventData.success, if (it) 1 else 0)

        if (it) {
            // The user clicked okay. Let's make sure they are following the right sections.
            var numberOfFollowedSections = 0
            // The topic section records the inviting user's id before it is added.
            if (followTopic && it) {
                numberOfFollowedSections++
                val topicSection = flipboardManager.currentUser.getOrCreateSectionByRemoteId(branchProperties.remoteId)
                topicSection.tocSection.fromUserId = branchProperties.userFromId
                flipboardManager.currentUser.addSection(topicSection, true, true,
                        "branch_deep_link", null, null)
            }
            if (followUser) {
                numberOfFollowedSections++
                val userSection = flipboardManager.currentUser.getOrCreateSectionByRemoteId(branchProperties.userFromId)
                // The user section is marked as coming from an invite before it is added.
                userSection.tocSection.fromInvite = true
                flipboardManager.currentUser.addSection(userSection, true, true,
                        "branch_deep_link", null, null)
            }
            // num_items is set only after OK and counts the sections followed, from 0 to 2.
            event.set(UsageEvent.CommonEventData.num_items, numberOfFollowedSections)
        }
        event.submit()
    }
}
