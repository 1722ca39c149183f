/*
 * Fetches the current user's blocked list from the flap client on an IO thread and shows it on the
 * main thread as a plain list of names. After a confirm dialog, it sends an unblock request and
 * redraws the list without that user. blockedUsers is the only state the callbacks share:
 * showUsers replaces it together with the list adapter, so a tapped row position indexes the same
 * list that produced the names. Calls run onCreate → loadBlockedUsers → showUsers, then tap →
 * confirmUnblock → unblock → showUsers.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import app.ads2.bindToActivity
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.model.Author
import flipboard.service.FlipboardManager
import resources.R
import rx.NoOpObserver

/** Lists the users the current user has blocked on Flipboard; tapping one offers to unblock them. */
class ManageBlockedUsersActivity : FlipboardActivity() {

    private lateinit var listView: ListView
    /**
     * Empty until the first response arrives; no rows exist before then, since the adapter is only
     * set in showUsers.
     */
    private var blockedUsers: List<Author> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.settings_blocked_users)
        listView = ListView(this)
        setContentView(listView)
        // Row position matches the blockedUsers index because showUsers builds the adapter from
        // that same list in the same order.
        listView.setOnItemClickListener { _, _, position, _ ->
            confirmUnblock(blockedUsers[position])
        }
        loadBlockedUsers()
    }

    private fun loadBlockedUsers() {
        FlipboardManager.instance.flapClient.getClient()
                .getBlockedUsers(SERVICE)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response -> showUsers(response.items.orEmpty()) }
                .bindToActivity(this)
                .subscribe(NoOpObserver())
    }

    private fun showUsers(users: List<Author>) {
        blockedUsers = users
        // Each label falls back from display name to username to user id; a user with no display
        // name but username "ann" shows as "ann".
        val names = users.map { it.authorDisplayName ?: it.authorUsername ?: it.userid }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
    }

    private fun confirmUnblock(user: Author) {
        MaterialAlertDialogBuilder(this)
                .setTitle(user.authorDisplayName ?: user.authorUsername ?: user.userid)
                .setPositiveButton("Unblock") { _, _ -> unblock(user) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    private fun unblock(user: Author) {
        FlipboardManager.instance.flapClient.getClient()
                .unblockUsers(listOf(user.userid), SERVICE)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { showUsers(blockedUsers - user) }
                .bindToActivity(this)
                .subscribe(NoOpObserver())
    }

    override fun getPageName(): String = "manage_blocked_users"

    companion object {
        /**
         * The same service name goes to both the blocked-list request and the unblock request.
         */
        private const val SERVICE = "flipboard"
    }
}
