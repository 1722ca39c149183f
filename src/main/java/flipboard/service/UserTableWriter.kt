/*
 * Saves one table's worth of a user's data to the app database, choosing the work by the table
 * name given at construction. The "userstate" table gets one JSON row per user, keyed by uid. The
 * "sections" table gets one row per section, keyed by its database id. Any other name only logs.
 */
package flipboard.service

import android.content.ContentValues
import json.JsonUtil

/** Writes what [user] holds for one table of the app database: its unsynced state ("userstate") or its sections' order and descriptors ("sections"). */
internal class UserTableWriter(
    private val user: UserSession2,
    private val manager: FlipboardManager,
    private val tableName: String
) : AccountReader() {

    override fun execute() {
        when (tableName) {
            "userstate" -> {
                // Pending state wins over saved state. When both are null nothing is written.
                val state = user.pendingState ?: user.userState ?: return
                val values = ContentValues()
                values.put("state", JsonUtil.toJson(state))
                // Update first and insert only when the update returns false, so a user's first
                // save creates the row with uid added and later saves overwrite it.
                if (!update(values, "uid = ?", arrayOf(user.uid))) {
                    values.put("uid", user.uid)
                    insert(values)
                }
            }
            "sections" -> for (section in user.sections) {
                val values = ContentValues()
                values.put("descriptor", JsonUtil.toJson(section.tocSection))
                values.put("pos", section.position)
                // Only updates by dbId, so a section with no existing row gets none here.
                update(values, "id = ?", arrayOf(section.dbId.toString()))
            }
            else -> manager.log.info("nothing unsaved for %s of %s", tableName, user.uid)
        }
    }
}
