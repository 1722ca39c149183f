/*
 * Classifies sections by their remote id and video flag, and runs two magazine actions through the
 * section-link service of the app's manager singleton. Deleting reports back asynchronously: on
 * success the local user drops its subscription to the magazine, and on error an alert shows on
 * the calling activity.
 */
package app.ads2

import app.res3.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.CustomToast
import flipboard.model.Magazine
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Helpers that classify sections and run magazine actions against the server. */
object SectionUtils {

    private const val TV_REMOTE_ID_PREFIX = "flipboard/list%2Fvideos%2F"

    @JvmField
    val log: FlipLog = FlipLog.getOrCreate("sections")

    @JvmStatic
    fun isVideoSection(section: Section): Boolean = section.isVideoList()

    @JvmStatic
    fun isTvSection(section: Section): Boolean = section.remoteId.startsWith(TV_REMOTE_ID_PREFIX)

    @JvmStatic
    fun isFollowingVisible(section: Section): Boolean = isTvSection(section) && section.isFollowing()

    @JvmStatic
    fun requiresRemote(section: Section): Boolean = isTvSection(section)

    @JvmStatic
    fun resetCover(magazine: Magazine, callback: FlapClient.FlapCallback<Map<String, Any>>) {
        val manager = FlipboardManager.instance
        // Passes null in place of an item to promote, and the server's reply goes unchanged to the
        // caller's callback.
        manager.sectionLinks.promoteItemToCover(manager.user, magazine.magazineTarget, null, callback)
    }

    @JvmStatic
    fun deleteMagazine(activity: FlipboardActivity, magazineTarget: String) {
        val manager = FlipboardManager.instance
        val user = manager.user
        manager.sectionLinks.deleteMagazine(user, magazineTarget, object : FlapClient.FlapCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                log.info("deleted magazine %s", magazineTarget)
                // The local unsubscribe runs only after the server confirms, and it is skipped
                // when the user no longer has a magazine with that target.
                user.findMagazineByTarget(magazineTarget)?.let { user.unsubscribeMagazine(it.remoteid) }
            }

            override fun onError(errorMessage: String) {
                log.warn("deleting magazine %s failed: %s", magazineTarget, errorMessage)
                CustomToast.postAlert(activity, activity.getString(R.string.delete_magazine_failed))
            }
        })
    }
}
