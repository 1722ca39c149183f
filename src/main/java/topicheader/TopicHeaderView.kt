/*
 * Shows the header of a topic section: the back button, the hashed title, the follower count, the
 * follow, personalize, invite and overflow buttons, and a bar of subsections. setItem must be
 * called to bind a section. It stores the header section in currentSection, fills the views and
 * wires the click handlers. A follow-change subscription set up in init uses currentSection to
 * recompute button visibility when that section's follow state changes. The invite path builds
 * deep-link parameters on an IO coroutine, then starts the returned intent on the main thread.
 */
package topicheader

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ads2.bindTo
import app.ads2.findActivity
import app.ads2.prependSmallHash
import app.android.util.observeOnMainThread
import app.android.util.setTextOrHide
import app.di.BranchProvider2
import app.res3.R
import app.quaravan.QuaraVanView
import com.flipboard.branch.BranchRepository
import model.BranchProperties as BranchParams
import flipboard.gui.FollowButton
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.FollowedTopicNavigator
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.Metric
import flipboard.model.ValidSectionLink
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.SectionContext as FollowingChanged
import flipboard.service.Section
import flipboard.service.User2 as UserSession2
import flipboard.space.QuaraVanSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import events.EditionChangedEvent
import app.util.Optional as ObservedValue

/**
 * All child views come from the inflated layout, so every non-null view field is assigned in init
 * before any other method runs.
 */
class TopicHeaderView(context: Context) : ConstraintLayout(context) {
    private val tagView: TextView
    private val followerCountView: TextView
    private val followButton: FollowButton
    private val personalizeButton: View
    private val inviteButton: View
    private val overflowButton: View
    private val subsectionsBar: QuaraVanSubsectionsBar

    /**
     * Stays null until setItem runs, so follow events that arrive earlier match nothing and are
     * ignored.
     */
    private var currentSection: Section? = null

    /**
     * Resolved through a Hilt entry point on the application context; its isBranchEnabled flag
     * decides both whether the invite button shows and whether an invite click does anything.
     */
    private val featureGate: BranchRepository =
        EntryPointAccessors.fromApplication(context.applicationContext, BranchProvider2::class.java).getBranch()

    init {
        // Inflating into this view must come first, because every findViewById call below looks
        // inside that inflated layout.
        LayoutInflater.from(context).inflate(R.layout.topic_header, this)
        findViewById<View>(R.id.topic_header_back_button).setOnClickListener { handleBackClick(it) }
        tagView = findViewById(R.id.topic_header_tag)
        followerCountView = findViewById(R.id.topic_header_follower_count)
        followButton = findViewById(R.id.topic_header_follow_button)
        personalizeButton = findViewById(R.id.topic_header_personalize_button)
        inviteButton = findViewById(R.id.topic_header_invite_button)
        overflowButton = findViewById(R.id.topic_header_overflow_button)
        subsectionsBar = findViewById(R.id.topic_header_subsections_bar)

        // Keeps only FollowingChanged events and ties the stream to this view with bindTo. It
        // delivers them on the main thread because the handler changes view visibility.
        UserSession2.eventBus
            .events()
            .filter { it is FollowingChanged }
            .map { it as FollowingChanged }
            .bindTo(this)
            .observeOnMainThread()
            .doOnNext { onFollowingChanged(it) }
            .subscribe(EditionChangedEvent())
    }

    private fun handleBackClick(view: View?) {
        findActivity().onBackPressed()
    }

    private fun onFollowingChanged(event: FollowingChanged) {
        // Sections are matched by remoteId rather than identity, since the event may carry a
        // different Section instance for the same topic.
        if (currentSection?.remoteId == event.section.remoteId) {
            updateButtonVisibility(event.section)
        }
    }

    private fun formatFollowerCount(followerCount: ObservedValue<Metric>): String {
        // Returns an empty string when no metric value is present, otherwise the metric formatted
        // by SectionCoverUtil.
        return followerCount.value?.let { SectionCoverUtil.formatMetric(context, it) } ?: ""
    }

    private fun setFollowerCountText(text: String?) {
        followerCountView.setTextOrHide(text)
    }

    private fun onPersonalizeClick(sectionForHeader: Section, clickedView: View?) {
        // The callback receives whether the user changed anything and then reopens the followed
        // topic section with the same navigation source.
        BoardCustomizePresenter.show(
            findActivity(), sectionForHeader,
            UsageEvent.MethodEventData.personalize,
            "layout_nav_bar"
        ) { hasChanges ->
            FollowedTopicNavigator.openFollowedTopicSection(
                findActivity(), sectionForHeader,
                "layout_nav_bar", hasChanges
            )
        }
    }

    private fun onInviteClick(section: Section, clickedView: View?) {
        // When the gate is off, the click does nothing at all.
        if (featureGate.isBranchEnabled) {
            val account = FlipboardManager.instance.currentUser.findAccount("flipboard")
            val headerSection = section.displayTitle
            // Returns before the loading dialog appears if there is no "flipboard" account or the
            // section has no title.
            if (account == null || headerSection == null) return
            DialogHelper.showLoadingDialog(findActivity())
            GlobalScope.launch(Dispatchers.IO) {
                // Prefer the profile section id, then fall back to the service names
                val ownerId = account.userService?.profileSection?.remoteid
                    ?: account.userService?.service
                    ?: account.service
                val branchParams = BranchParams(
                    remoteId = section.remoteId,
                    fromUser = ownerId,
                    fromUserName = account.name,
                    sectionTitle = headerSection,
                    fromUserImage = account.profileImageUrl,
                    url = ""
                )

                // Each intent the flow emits is started on the main thread, and the "loading"
                // dialog is then dismissed. Because of collectLatest, a newer emission cancels a
                // block that has not yet finished.
                featureGate.getBranchDeepLink(context, branchParams).collectLatest { intent ->
                    withContext(Dispatchers.Main) {
                        context.startActivity(intent)
                        DialogHelper.dismissDialog(findActivity(), "loading")
                    }
                }
            }
        }
    }

    private fun onOverflowClick(
        section: Section,
        sectionForHeader: Section?,
        topicLinks: List<ValidSectionLink>?,
        onSelect: ((ValidSectionLink) -> Unit)?,
        clickedView: View?
    ) {
        FastSectionSwitcher(
            findActivity(), section, sectionForHeader,
            topicLinks, onSelect
        ).show()
    }

    private fun updateButtonVisibility(section: Section) {
        val user = FlipboardManager.instance.currentUser
        // This is true only when the user can follow the section and is not local-only; all three
        // buttons depend on it.
        val isNotLocalOnlySection = section.canFollow(user) && !user.isLocalOnly
        // Example: a followable, followed section for a user with an account shows personalize;
        // with the gate on, invite also shows and follow then hides. If the section is unfollowed,
        // personalize and invite hide and follow shows.
        personalizeButton.visibility =
            if (isNotLocalOnlySection && section.isFollowing() && !user.hasNoFlipboardAccount())
                View.VISIBLE
            else
                View.GONE
        // This reads the personalize visibility just assigned, so the order of these three
        // assignments matters.
        inviteButton.visibility =
            if (personalizeButton.visibility == View.VISIBLE && featureGate.isBranchEnabled)
                View.VISIBLE
            else
                View.GONE

        followButton.visibility =
            if (isNotLocalOnlySection && inviteButton.visibility != View.VISIBLE)
                View.VISIBLE
            else
                View.GONE
        if (followButton.visibility == View.VISIBLE) {
            // Prefers the user's own stored copy of the section so the follow button reflects
            // saved state, and falls back to the passed section.
            var userSection = user.findSectionByRemoteId(section.remoteId)
            if (userSection == null) {
                userSection = section
            }
            followButton.setSection(userSection)
            followButton.setFeedId(userSection.remoteId)
        }
    }

    fun setItem(
        section: Section,
        sectionForHeader: Section?,
        navFrom: String,
        topicLinks: List<ValidSectionLink>?,
        stateHolder: QuaraVanView.StateHolder?,
        onSelect: ((ValidSectionLink) -> Unit)?
    ) {
        // The header shows sectionForHeader when given, otherwise the section itself.
        val headerSection = sectionForHeader ?: section
        currentSection = headerSection

        tagView.text = headerSection.displayTitle?.prependSmallHash()
        // Each emission of the follower metric is formatted off the view's thread and applied on
        // the main thread.
        headerSection.getMetric("follower")
            .map(this::formatFollowerCount)
            .observeOnMainThread()
            .subscribe(this::setFollowerCountText)

        followButton.from = navFrom
        personalizeButton.setOnClickListener { onPersonalizeClick(headerSection, it) }
        inviteButton.setOnClickListener { onInviteClick(headerSection, it) }
        updateButtonVisibility(headerSection)

        // The overflow switcher gets the original section and the nullable sectionForHeader, not
        // the merged header section.
        overflowButton.setOnClickListener { onOverflowClick(section, sectionForHeader, topicLinks, onSelect, it) }

        subsectionsBar.setHeaderViewVisible(section.containsRemoteItem())
        // The subsection bar shows only when both the links and a selection callback are supplied;
        // otherwise it is hidden.
        if (topicLinks != null && onSelect != null) {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.bindSubsections(topicLinks, section.remoteId, stateHolder) { onSelect(it) }
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }
    }
}
