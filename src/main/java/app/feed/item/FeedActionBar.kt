/*
 * Builds the header bar shown above a feed. The constructor inflates the layout, fixes the bar
 * height and caches the child views. bindSection either shows only the Flipboard attribution
 * button or shows the section title with action buttons, and updateActionButtons chooses among
 * follow, invite and personalize. onMeasure sizes the back button and button container first so
 * the centered title or attribution button gets the remaining width, and onLayout places the
 * children in that same order, mirroring them for right-to-left. An invite click shows a loading
 * dialog, builds a deep link off the main thread and starts it on the main thread.
 */
package app.feed.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ads2.AttributionText
import app.ads2.ImageManager
import app.ads2.findActivity
import app.ads2.prependSmallHash
import app.android.util.ColorUtils
import app.android.util.getThemeBoolean
import app.android.util.getThemeDataValue
import app.di.BranchProvider2
import dagger.hilt.EntryPoints as EntryPointLookup
import model.BranchProperties
import app.res3.R
import com.flipboard.branch.BranchRepository
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginLayout
import flipboard.model.ValidSectionLink
import flipboard.service.Account
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Action bar for a feed, containing the section name and various navigation buttons.
 */
class FeedActionBar(context: Context) : MarginLayout(context) {
    private val backButton: View
    val flipboardButton: View
    val sectionTitleView: View
    private val headerTitle: TextView
    private val headerTitleImage: FLMediaView
    private val buttonsContainer: View
    /**
     * Fetched once in init; it controls whether invite can show and builds the invite link in
     * onInviteClick.
     */
    private val deepLinkManager: BranchRepository

    val personalizeButton: View
    val inviteButton: View
    val shareButton: View
    val flipButton: View
    val flipComposeButton: View
    val followButton: FollowButton
    val overflowButton: View

    init {
        // With a root given, the inflated views are attached to this bar, so the findViewById
        // lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.feed_action_bar_v2, this)
        // The width matches the parent and the height is a fixed header dimension from resources.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.section_header_smaller_height))
        setBackgroundColor(getThemeDataValue(context, R.attr.colorBackgroundPrimary))

        backButton = findViewById(R.id.package_action_bar_back_button)

        // Shown only for the Flipboard feed; its title shows the attribution read-more text in the
        // primary text color.
        flipboardButton = findViewById<View>(R.id.flipboard_feed_button).also { flipboardButton ->
            val flipboardTextColor = R.attr.textPrimary
            flipboardButton.findViewById<TextView>(R.id.title).also { titleView ->
                titleView.text = AttributionText.buildReadMoreText(titleView.context)
                titleView.setTextColor(getThemeDataValue(titleView.context, flipboardTextColor))
            }
        }

        // The feed image in the title is tinted with the same primary text color as the text.
        sectionTitleView = findViewById<View>(R.id.feed_title).also { sectionTitleView ->
            val navigationTextColorRes = R.attr.textPrimary
            sectionTitleView.findViewById<ImageView>(R.id.feed_image).also { imageView ->
                imageView.setColorFilter(ColorUtils.colorFilterFor(getThemeDataValue(sectionTitleView.context, navigationTextColorRes)))
            }
        }

        headerTitle = findViewById(R.id.header_title)
        headerTitleImage = findViewById(R.id.header_title_image)
        buttonsContainer = findViewById(R.id.package_action_bar_buttons_container)

        // Resolved through the application context's Hilt entry point rather than by injection
        // into this view.
        deepLinkManager = EntryPointLookup.get(context.applicationContext, BranchProvider2::class.java).getBranch()

        personalizeButton = findViewById(R.id.package_action_bar_personalize_button)
        inviteButton = findViewById(R.id.package_action_bar_invite_button)
        shareButton = findViewById(R.id.package_action_bar_share_button)
        flipButton = findViewById(R.id.package_action_bar_flip_button)
        flipComposeButton = findViewById(R.id.package_action_bar_flip_compose_button)
        followButton = findViewById(R.id.package_action_bar_follow_button)
        overflowButton = findViewById(R.id.package_action_bar_overflow_button)

    }

    fun getBackButton(): View {
        return backButton
    }

    fun setNavFrom(from: String) {
        followButton.from = from
    }

    /**
     * Binds views to show representation of the current section.
     */
    fun bindSection(section: Section, actionSection: Section?, actionSectionLinks: List<ValidSectionLink>?, isFlipboardFeed: Boolean) {
        // actionSection, when given, stands in for section for the masthead, the share/flip choice
        // and the action buttons; section still supplies its own remote id and fallback title.
        val actionSectionOrSection = actionSection ?: section
        // In the Flipboard feed branch the button container is hidden and updateActionButtons is
        // never called.
        if (isFlipboardFeed) {
            buttonsContainer.visibility = GONE
            sectionTitleView.visibility = GONE
            flipboardButton.visibility = VISIBLE
        } else {
            buttonsContainer.visibility = VISIBLE
            sectionTitleView.visibility = VISIBLE
            flipboardButton.visibility = GONE

            // An unset displayingLightColorScheme attribute counts as false, which picks the dark
            // logo.
            val mastheadImage = if (context.getThemeBoolean(R.attr.displayingLightColorScheme, false)) {
                actionSectionOrSection.meta.mastheadLogoLight
            } else {
                actionSectionOrSection.meta.mastheadLogoDark
            }

            // A null logo or one without a valid URL falls back to the text title, and the image
            // view is hidden; otherwise the opposite.
            if (mastheadImage == null || !mastheadImage.hasValidUrl()) {
                headerTitle.also { headerTitle ->
                    val childSectionTitle = if (actionSection != null && actionSectionLinks != null) {
                        val parentTitle = actionSection.displayTitle
                        val title = actionSectionLinks.find { it.remoteId == section.remoteId }?.title
                        if (title !== null && title != parentTitle) "$parentTitle:\n$title" else parentTitle
                    } else {
                        section.displayTitle
                    }
                    // The topic check uses the same section whose title was chosen, so a child of
                    // a topic parent also gets prependSmallHash.
                    val titleSection = if (actionSection != null && actionSectionLinks != null) actionSection else section
                    headerTitle.text = if (titleSection.isTopicFeed) childSectionTitle?.prependSmallHash() else childSectionTitle
                    headerTitle.setTextColor(getThemeDataValue(headerTitle.context, R.attr.textPrimary))
                    headerTitle.visibility = VISIBLE
                }
                headerTitleImage.visibility = GONE
            } else {
                headerTitle.visibility = GONE
                headerTitleImage.also { headerTitleImage ->
                    headerTitleImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    ImageManager.with(headerTitleImage.context).load(mastheadImage).fitCenter().into(headerTitleImage)
                    headerTitleImage.visibility = VISIBLE
                }
            }

            // Bundles get share and flip buttons; other sections get only the compose button, and
            // only when the current user can edit them.
            if (actionSectionOrSection.isBundle()) {
                shareButton.visibility = VISIBLE
                flipButton.visibility = VISIBLE
                flipComposeButton.visibility = GONE
            } else {
                shareButton.visibility = GONE
                flipButton.visibility = GONE
                val user = FlipboardManager.instance.currentUser
                flipComposeButton.visibility = if (actionSectionOrSection.canEdit(user)) VISIBLE else GONE
            }

            // Called last so follow, invite and personalize match the same effective section.
            updateActionButtons(actionSectionOrSection)
        }
    }

    /**
     * Conditionally shows follow, invite, or personalize action buttons.
     */
    fun updateActionButtons(actionSectionOrSection: Section) {
        // For bundles all three buttons are hidden; otherwise invite takes priority over follow,
        // and personalize is considered only when follow is not shown.
        if (!actionSectionOrSection.isBundle()) {
            val user = FlipboardManager.instance.currentUser
            val isFlipboardAccountConnected = !FlipboardManager.instance.currentUser.hasNoFlipboardAccount()
            // Invite needs a connected Flipboard account, a followed topic feed, deep links
            // enabled, a "flipboard" account on the user and a non-null section title.
            val isFollowingTopic = isFlipboardAccountConnected && actionSectionOrSection.isTopicFeed && actionSectionOrSection.isFollowing()
            val flipboardTopicFeedAccount = user.findAccount("flipboard")
            val flipboardTopicSectionTitle = actionSectionOrSection.displayTitle
            val showInviteButton =
                deepLinkManager.isBranchEnabled && isFollowingTopic && actionSectionOrSection.isTopicFeed && flipboardTopicFeedAccount != null && flipboardTopicSectionTitle != null
            // Follow is offered only when invite is not, the section can be followed and the
            // current user is not local-only.
            val showFollowButton = !showInviteButton && actionSectionOrSection.canFollow(user) && !FlipboardManager.instance.currentUser.isLocalOnly

            followButton.visibility = if (showFollowButton) VISIBLE else GONE
            inviteButton.visibility = if (showInviteButton) VISIBLE else GONE

            if (showFollowButton) {
                // Binds the follow button to the user's own section with the same remote id when
                // one exists, falling back to the given section.
                val updatedSection = user.findSectionByRemoteId(actionSectionOrSection.remoteId) ?: actionSectionOrSection
                followButton.setSection(updatedSection)
                followButton.setFeedId(updatedSection.remoteId)
                personalizeButton.visibility = GONE
            } else {
                // Personalize is hidden only for non-topic sections that are not boards or are
                // empty boards; topic feeds and non-empty boards show it.
                val hidePersonalize = !actionSectionOrSection.isTopicFeed && (!actionSectionOrSection.isBoard() || actionSectionOrSection.isEmptyBoard())
                personalizeButton.visibility = if (hidePersonalize) GONE else VISIBLE
                // The null checks repeat those in showInviteButton so the lambda captures
                // smart-cast non-null values.
                if (showInviteButton && flipboardTopicSectionTitle != null && flipboardTopicFeedAccount != null) {
                    // Replaced on each call, so the listener always uses the latest section,
                    // account and title.
                    inviteButton.setOnClickListener {
                        onInviteClick(
                            this@FeedActionBar,
                            actionSectionOrSection,
                            flipboardTopicFeedAccount,
                            flipboardTopicSectionTitle,
                            it
                        )
                    }
                }
            }
        } else {
            followButton.visibility = GONE
            personalizeButton.visibility = GONE
            inviteButton.visibility = GONE
        }
    }

    /**
     * Back button goes at the start edge and the button container at the end edge; then either the
     * attribution button is centered in the whole bar or the title is laid out from the end side.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // right and bottom become inner edges in this view's own coordinates, after subtracting
        // its padding.
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

        // Back button
        var startX = if (rtl) right else paddingLeft
        MarginLayout.layoutStartOrEnd(backButton, startX, paddingTop, bottom, Gravity.CENTER_VERTICAL, rtl)

        // End button
        startX = if (rtl) paddingLeft else right
        // startX is advanced by layoutEndOrStart's return value and then bounds how far toward the
        // end the title may sit.
        startX += MarginLayout.layoutEndOrStart(buttonsContainer, startX, paddingTop, bottom, Gravity.CENTER_VERTICAL, rtl)

        if (flipboardButton.visibility == VISIBLE) {
            MarginLayout.layoutCenter(flipboardButton, paddingLeft, paddingTop, right, bottom)
        } else {
            // Center title view
            val availableWidth = (right - paddingLeft - MarginLayout.getHorizontalMarginWidth(sectionTitleView)) / 2
            val minX = if (rtl) {
                max(startX, paddingLeft + availableWidth)
            } else {
                min(startX, right - availableWidth)
            }
            MarginLayout.layoutEndOrStart(sectionTitleView, minX, paddingTop, bottom, Gravity.CENTER_VERTICAL, rtl)
        }
    }

    /**
     * The back button and container are measured first; their margin-inclusive widths are passed
     * as used width for the attribution button and title, and the bar takes exactly the sizes in
     * its specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure only backButton and endButton initially to determine widths
        measureChildView(backButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(buttonsContainer, widthMeasureSpec, heightMeasureSpec)
        val usedWidth = MarginLayout.getHorizontalMarginWidth(backButton) + MarginLayout.getHorizontalMarginWidth(buttonsContainer)
        // Measure title view with remaining width available after back & end buttons
        measureChildWithMargins(flipboardButton, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        measureChildWithMargins(sectionTitleView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)

        setMeasuredDimension(
            View.MeasureSpec.getSize(widthMeasureSpec),
            View.MeasureSpec.getSize(heightMeasureSpec)
        )
    }

    companion object {
        /**
         * Handles a click on the invite button: builds a deep link for the section and opens it.
         */
        @SuppressLint("CheckResult")
        private fun FeedActionBar.onInviteClick(
            view: View,
            section: Section,
            flipboardAccount: Account,
            sectionTitle: String,
            inviteButton: View
        ) {
            // The dialog opens before the coroutine starts and is dismissed by its "loading" tag
            // only after an intent arrives.
            DialogHelper.showLoadingDialog(view.findActivity())
            // GlobalScope is not tied to the view's lifecycle; the deep link request runs on the
            // Default dispatcher.
            GlobalScope.launch(Dispatchers.Default) {
                // The sender id falls back from the profile section's remote id, to the user
                // service's service, to the account's own service.
                val deepLink = deepLinkManager.getBranchDeepLink(
                    context,
                    BranchProperties(
                        remoteId = section.remoteId,
                        fromUser = flipboardAccount.userService?.profileSection?.remoteid
                            ?: flipboardAccount.userService?.service
                            ?: flipboardAccount.service,
                        fromUserName = flipboardAccount.name,
                        sectionTitle = sectionTitle,
                        fromUserImage = flipboardAccount.profileImageUrl,
                        url = ""
                    )
                )
                // Each emitted intent is handled on the main thread, where Android requires
                // starting activities and touching dialogs.
                deepLink.collect { deepLinkIntent ->
                    withContext(Dispatchers.Main) {
                        context.startActivity(deepLinkIntent)
                        DialogHelper.dismissDialog(view.findActivity(), "loading")
                    }
                }
            }
        }
    }
}
