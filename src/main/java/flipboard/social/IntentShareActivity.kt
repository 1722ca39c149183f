/*
 * Shows a share sheet for one feed item on an otherwise empty screen, or opens the item's source
 * URL when the item can't be found in its section. createIntent packs the section id, item id,
 * source URL and navigation origin as extras. onCreate reads them to resolve the section and item,
 * and onResume opens the share sheet and closes the activity when the sheet is dismissed.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads2.SocialHelper

class IntentShareActivity : FlipboardActivity() {
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var navFrom: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The section id is mandatory, so a missing extra throws before any view is set up.
        val sectionId = intent.getStringExtra("extra_section_id")
            ?: throw IllegalArgumentException("Required value was null.")
        section = FlipboardManager.instance.currentUser.findSection(sectionId)
            ?: Section(TocSection(sectionId))
        val item = section.findItem(intent.getStringExtra("item_id"))
        if (item != null) {
            bottomSheetEnabled = true
            // An empty View is enough as content because the share UI lives in the bottom sheet,
            // whose background is cleared here.
            setContentView(View(this))
            bottomSheet.setBackgroundColor(Color.TRANSPARENT)
            bottomSheet.setDefaultViewTransformer(null)
            this.item = item
            navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        } else {
            // Item is no longer available: open its source in a browser instead.
            val sourceUrl = intent.getStringExtra("source_url") ?: return finish()
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl))
            )
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Dismissing the sheet ends the activity, so closing the share UI also closes this
        // otherwise empty screen.
        bottomSheet.addOnSheetDismissedListener {
            finish()
        }
        SocialHelper.showShareSheet(this, item, section, navFrom)
    }

    override fun getUsageName(): String = "intent_share"
    companion object {
        fun createIntent(
            context: Context,
            section: Section,
            item: PostItem<FeedItem>,
            navFrom: String
        ): Intent {
            val intent = Intent(context, IntentShareActivity::class.java)
            intent.putExtra("source_url", item.sourceUrl)
            intent.putExtra("extra_section_id", section.remoteId)
            intent.putExtra("item_id", item.id)
            intent.putExtra("flipboard_nav_from", navFrom)
            return intent
        }
    }
}
