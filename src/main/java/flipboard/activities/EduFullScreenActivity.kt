/*
 * Shows a full-screen education page for one user communication. start() packs the page's title,
 * text, themed image URL, fallback drawable, button label and comm id into intent extras. onCreate
 * reads them back through Intent extension properties and shows the remote image if there is a
 * URL, otherwise the drawable. The action button completes the comm and the back button dismisses
 * it, both keyed by the comm id.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import flipboard.gui.IconButton
import flipboard.model.UserCommsPage
import app.ads2.ImageManager
import app.ads2.UserCommsManager
import res.R
import app.android.util.isInDarkTheme

class EduFullScreenActivity : FlipboardActivity() {
    companion object {
        /**
         * Intent extra keys shared by start() and the Intent extensions below.
         */
        private val EXTRA_TITLE = "intentExtraKeyEduFullScreenTitle"
        private val EXTRA_SUBHEADER = "intentExtraKeyEduFullScreenSubheader"
        private val EXTRA_IMAGE_URL = "intentExtraKeyEduFullScreenImageUrl"
        private val EXTRA_IMAGE_DRAWABLE_ID = "intentExtraKeyEduFullScreenImageDrawableId"
        private val EXTRA_ACTION_BUTTON_TITLE = "intentExtraKeyEduFullScreenActionButtonTitle"
        private val EXTRA_USER_COMM_ID = "intentExtraKeyEduUserCommId"

        fun start(
            context: Context,
            userCommId: String,
            page: UserCommsPage?,
            @DrawableRes imageDrawableId: Int,
            primaryActionDisplay: String,
        ) {
            // With a null page, the title, text and image extras are null. The readers below turn
            // them into empty strings.
            val intent = Intent(context, EduFullScreenActivity::class.java).apply {
                putExtra(EXTRA_TITLE, page?.title)
                putExtra(EXTRA_SUBHEADER, page?.text)
                // Dark theme picks darkImage, otherwise image. Only the medium-size URL is passed
                // on.
                val imageUrl = if (context.isInDarkTheme()) page?.darkImage else page?.image
                putExtra(EXTRA_IMAGE_URL, imageUrl?.mediumURL)
                putExtra(EXTRA_IMAGE_DRAWABLE_ID, imageDrawableId)
                putExtra(EXTRA_ACTION_BUTTON_TITLE, primaryActionDisplay)
                putExtra(EXTRA_USER_COMM_ID, userCommId)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Each string extra falls back to "" when absent, so the views get empty text and a missing
     * URL counts as blank.
     */
    private val Intent.actionButtonTitle: String
        get() = getStringExtra(EXTRA_ACTION_BUTTON_TITLE) ?: ""
    private val Intent.imageUrl: String
        get() = getStringExtra(EXTRA_IMAGE_URL) ?: ""
    private val Intent.subheader: String
        get() = getStringExtra(EXTRA_SUBHEADER) ?: ""
    private val Intent.title: String
        get() = getStringExtra(EXTRA_TITLE) ?: ""
    private val Intent.userCommId: String
        get() = getStringExtra(EXTRA_USER_COMM_ID) ?: ""
    private val Intent.imageDrawableId: Int
        get() = getIntExtra(EXTRA_IMAGE_DRAWABLE_ID, android.R.drawable.screen_background_light_transparent)

    override val referringPage: String
        get() = "edu_full_screen_${intent.userCommId}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edu_full_screen_activity)

        // Populate our User Communication data.

        findViewById<TextView>(R.id.edu_full_screen_title).text = intent?.title
        findViewById<TextView>(R.id.edu_full_screen_subheader).text = intent?.subheader

        // Setup action button click handling.

        findViewById<IconButton>(R.id.edu_full_screen_action_button).apply {
            setText(intent?.actionButtonTitle)
            setOnClickListener { openUserComm(this@EduFullScreenActivity, it) }
        }

        // Setup image view.

        val eduImage = findViewById<ImageView>(R.id.edu_full_screen_image)
        val imageUrl = intent.imageUrl
        // A blank URL, whether missing or whitespace only, uses the drawable passed to start()
        // rather than loading from the network.
        if (imageUrl.isBlank()) {
            eduImage.apply {
                setImageResource(intent.imageDrawableId)
            }
        } else {
            ImageManager.with(this)
                .withFallbackUrl(imageUrl)
                .into(eduImage)
        }

        addOnBackPressedListener { dismissUserComm(this) }
    }

    private fun openUserComm(context: EduFullScreenActivity, it: View) {
        // run makes the intent the receiver, so userCommId reads from this activity's extras.
        // referringPage is passed along with the completion.
        context.intent.run { UserCommsManager.completeUserComm(userCommId, context, referringPage) }
    }

    private fun dismissUserComm(context: EduFullScreenActivity): Boolean {
        context.intent.run { UserCommsManager.dismissUserComm(userCommId) }
        // Returns false after dismissing the comm.
        return false
    }
}
