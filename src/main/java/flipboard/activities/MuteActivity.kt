package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.model.UserState
import flipboard.service.FlipboardManager

/** Lists the authors and source domains the user muted; tapping one offers to unmute it. */
class MuteActivity : FlipboardActivity() {

    private sealed class MutedEntry(val title: String) {
        class Author(val author: UserState.MutedAuthor) :
            MutedEntry(author.authorDisplayName ?: author.authorUsername ?: author.authorID ?: "")

        class Domain(val domain: String) : MutedEntry(domain)
    }

    override val nav: String
        get() = "mute_settings"

    /**
     * Kept in the same order as the adapter's titles, so a list position indexes this list
     * directly.
     */
    private val entries = ArrayList<MutedEntry>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.settings_muted_authors)
        val listView = ListView(this)
        val emptyView = TextView(this).apply {
            setText(R.string.settings_muted_authors_none)
            gravity = Gravity.CENTER
        }
        val container = FrameLayout(this)
        container.addView(listView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        container.addView(emptyView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(container)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        listView.adapter = adapter
        listView.emptyView = emptyView
        // getOrNull ignores a position with no matching entry.
        listView.setOnItemClickListener { _, _, position, _ -> entries.getOrNull(position)?.let { confirmUnmute(it) } }
        loadEntries()
    }

    private fun loadEntries() {
        entries.clear()
        val data = FlipboardManager.instance.currentUser.userState?.state?.data
        // Authors are listed before domains; that order sets each entry's position.
        data?.getMutedAuthors()?.forEach { entries.add(MutedEntry.Author(it)) }
        data?.mutedSourceDomains?.forEach { entries.add(MutedEntry.Domain(it)) }
        showEntries()
    }

    private fun showEntries() {
        adapter.clear()
        adapter.addAll(entries.map { it.title })
        adapter.notifyDataSetChanged()
    }

    private fun confirmUnmute(entry: MutedEntry) {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(entry.title)
        builder.setPositiveButton(R.string.remove_button) { _, _ -> unmute(entry) }
        builder.setNegativeButton(R.string.cancel_button, null)
        showAlertDialog(builder)
    }

    private fun unmute(entry: MutedEntry) {
        val user = FlipboardManager.instance.currentUser
        when (entry) {
            is MutedEntry.Author -> user.unmuteAuthors(listOf(entry.author))
            is MutedEntry.Domain -> user.unmuteSourceDomains(listOf(entry.domain))
        }
        // The entry is dropped locally rather than reloaded from the user state.
        entries.remove(entry)
        showEntries()
        // RESULT_OK tells the caller that something was unmuted; it stays set for the rest of this
        // screen.
        setResult(Activity.RESULT_OK)
    }
}
