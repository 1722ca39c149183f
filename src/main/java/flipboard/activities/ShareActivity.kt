/*
 * Pulls the first http or https URL out of the shared text, keeping the whole text when none
 * matches, and stops with an error if nothing usable is left. If the current user has no
 * magazines, it re-sends the URL through the system chooser and finishes. Otherwise it builds a
 * column holding the URL, a caption field and a list of magazine titles. A tap on a title hands
 * that magazine, the URL and the typed caption to SocialHelper.shareMagazine.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.ads2.SocialHelper
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import resources.R

/** Flips the shared url (Intent.EXTRA_TEXT) with a caption into one of the user's magazines, or hands it to another app when the user has none. */
class ShareActivity : FlipboardActivity() {

    private var navFrom: String = "share"

    override val nav: String
        get() = navFrom

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The nav property reads this value, so the caller's extra decides the reported source,
        // with "share" as the fallback.
        navFrom = intent.getStringExtra("flipboard.extra.navigating.from") ?: "share"
        // another app shares text (ACTION_SEND text/plain) that holds the url, often after a title
        val url = intent.getStringExtra(Intent.EXTRA_TEXT)?.let { text -> Regex("https?://\\S+").find(text)?.value ?: text }
        // The text is blank when EXTRA_TEXT is missing or only whitespace. Text with no URL in it,
        // such as "hello", passes this check unchanged.
        if (url.isNullOrBlank()) {
            toaster.showError(getString(R.string.generic_error))
            finish()
            return
        }
        val magazines: List<Magazine> = FlipboardManager.instance.currentUser.magazines.orEmpty()
        if (magazines.isEmpty()) {
            val send = Intent(Intent.ACTION_SEND)
            send.type = "text/plain"
            send.putExtra(Intent.EXTRA_TEXT, url)
            startActivity(Intent.createChooser(send, getString(R.string.share)))
            finish()
            return
        }

        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        val urlView = TextView(this)
        urlView.text = url
        column.addView(urlView)
        val captionInput = EditText(this)
        captionInput.setHint(R.string.flip_compose_hint)
        column.addView(captionInput)
        val magazineList = ListView(this)
        // Titles are listed in magazine order, so a row position indexes magazines directly; a
        // magazine with a null title shows as an empty row.
        magazineList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, magazines.map { it.title.orEmpty() })
        magazineList.setOnItemClickListener { _, _, position, _ ->
            SocialHelper.shareMagazine(this, magazines[position], url, captionInput.text.toString())
        }
        // A height of 0 with weight 1 lets the list take all the height left below the URL and the
        // caption field.
        column.addView(magazineList, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(column)
    }
}
