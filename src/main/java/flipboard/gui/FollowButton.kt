/*
 * A follow/unfollow control for a Section, built from an inflated layout in which a ViewFlipper
 * switches between a follow button (child 0) and a following icon (child 1). Taps go to
 * setFollowing. If the caller has set onFollowButtonClicked, setFollowing passes the choice to
 * that callback. If not, it walks a chain of account and limit checks before following through the
 * current user or asking to confirm an unfollow. In that second mode the flipper is not switched
 * directly by taps: while the view is attached it listens for FollowingChanged events on the User2
 * event bus and syncs itself from those. setSection must be called first, because every tap is
 * ignored while the section is null.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogCallback
import flipboard.activities.AccountLoginActivity
import flipboard.activities.RecommendedTopicListItem
import flipboard.activities.TopicListItem
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.FollowedTopicNavigator
import flipboard.io.FavoritesManager
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.SectionContext as FollowingChanged
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import app.ads2.FlipboardOpener
import app.ads2.SignInHelper
import app.ads2.bindTo
import app.ads2.findActivity
import app.ads2.ShareUtils.showSnackbar
import app.ads2.ShareUtils.showSnackbarText
import res.R
import app.android.util.ColorUtils
import app.android.util.MessageFormatter
import app.android.util.getColorCompat
import app.android.util.getDrawableOrThrow
import app.android.util.observeOnMainThread

/**
 * A view for following or "favoriting" a Section, topic, or magazine.
 */
class FollowButton : FrameLayout {
    /**
     * Inflates the layout into this frame and wires both inner views to setFollowing. The flip
     * animations are loaded from the app-wide context held by FlipboardManager, not from this
     * view's context.
     */
    constructor(context: Context) : super(context) {
        val layoutInflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { view: View -> onFollowClicked(view) }
        followingButton.setOnClickListener { view: View -> onFollowingClicked(view) }
        followingButtonFlipper.inAnimation =
            AnimationUtils.loadAnimation(FlipboardManager.instance.context, R.anim.slide_in_from_bottom)
        followingButtonFlipper.outAnimation =
            AnimationUtils.loadAnimation(FlipboardManager.instance.context, R.anim.slide_out_to_top)
    }

    /**
     * Used when the view is inflated from XML; the setup matches the one-argument constructor.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val layoutInflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { view: View -> onFollowClicked(view) }
        followingButton.setOnClickListener { view: View -> onFollowingClicked(view) }
        followingButtonFlipper.inAnimation =
            AnimationUtils.loadAnimation(FlipboardManager.instance.context, R.anim.slide_in_from_bottom)
        followingButtonFlipper.outAnimation =
            AnimationUtils.loadAnimation(FlipboardManager.instance.context, R.anim.slide_out_to_top)
    }

    /**
     * The state change runs first, then the outer listener is told, receiving this whole view
     * rather than the inner button.
     */
    private fun onFollowClicked(view: View) {
        setFollowing(true)
        if (clickListener != null) clickListener!!.onClick(this)
    }

    private fun onFollowingClicked(view: View) {
        setFollowing(false)
        if (clickListener != null) clickListener!!.onClick(this)
    }

    /**
     * Only a positive answer unfollows, passing from, the section's unfollow ad metrics and ad,
     * and then shows an undo snackbar. Cancelling leaves the follow in place.
     */
    private fun showUnfollowConfirm(section: Section) {
        val alert = AlertDialogFragment()
        alert.setTitleId(R.string.unfollow)
        alert.setMessage(MessageFormatter.format(resources.getString(R.string.unfollow_subtitle_template), section.displayTitle))
        alert.setPositiveButtonId(R.string.unfollow_title)
        alert.setNegativeButtonId(R.string.cancel_capitalized)
        alert.setCallback(object : DialogCallback() {
            override fun onConfirm(dialog: DialogFragment) {
                FlipboardManager.instance.currentUser
                    .unfollowSection(section, true, from, section.adMetrics?.unfollow, ad)
                showSnackbar(this@FollowButton, context, R.string.undo_snackbar_text, -1)
            }
        })
        alert.showInActivity(findActivity(), "unfollow_confirmation")
    }

    /**
     * Events are ignored when onFollowButtonClicked is set, because the caller then owns the
     * displayed state. They are also ignored when no section is bound, or when the event's remote
     * id does not match this section.
     */
    private fun onFollowingChanged(followingChanged: FollowingChanged) {
        val section = followingChanged.section
        if (onFollowButtonClicked == null && this.section != null && this.section!!.matchesRemoteId(
                section.remoteId,
            )
        ) {
            followingButtonFlipper.showFollowingState(section.isFollowing())
        }
    }

    /**
     * Passed to addSectionAsync as its completion callback, so it runs after a follow. It returns
     * early for non-topic feeds, for users without an account, and when the personalized-feed
     * count has reached the configured maximum. For example, with a maximum of 5 and 5 dynamic
     * feeds, no sheet is shown. onShowPersonalizeSheet fires just before the sheet opens.
     */
    private fun tryShowPersonalizeSheet(section: Section) {
        if (!section.isTopicFeed) {
            return
        }
        // User is not logged in
        if (FlipboardManager.instance.currentUser.hasNoFlipboardAccount()) {
            return
        }
        // User has exceeded personalized feeds limit
        if (FavoritesManager.countDynamicFeeds() >= AppSettings.getConfig().maxFavoritesCount) {
            return
        }
        onShowPersonalizeSheet?.invoke()

        BoardCustomizePresenter.show(
            findActivity(),
            section,
            UsageEvent.MethodEventData.personalize,
            "follow_button",
        ) {
            FollowedTopicNavigator.openFollowedTopicSection(findActivity(), section, "follow_button", it)
        }
    }

    /**
     * The branches are tested in order and only the first match runs, so the account checks win
     * over the last-topic guard and the plain follow/unfollow. Apart from the callback path, no
     * branch flips the view itself; the flipper changes later through onFollowingChanged.
     */
    private fun setFollowing(following: Boolean) {
        val section = section ?: return
        // With a callback set, the flipper switches at once to the requested state and every
        // account check and user call below is skipped.
        onFollowButtonClicked?.also {
            it.invoke(section, following)
            followingButtonFlipper.showFollowingState(following)
            return
        }
        // A local-only user following a section that requires an account is sent to open the
        // section instead, and nothing is followed here.
        if (following && requireAccount && FlipboardManager.instance.currentUser.isLocalOnly) {
            FlipboardOpener.openSection(
                findActivity(), section.toValidSectionLink(),
                false, from, campaign = "briefing_plus_follow"
            )
        } else if (following && SignInHelper.hasPendingAccount && requireAccount) {
            // After a successful login, setFollowing runs again with the same value, so the checks
            // are re-evaluated under the new account state.
            AccountLoginActivity.startForResult(findActivity(), from, TopicListItem(section.displayTitle)) { loginResult ->
                if (loginResult.isSuccessful()) {
                    setFollowing(following)
                }
            }
        } else if (section.isProfile && FlipboardManager.instance.currentUser.hasNoFlipboardAccount()) {
            // If you have not logged in or created an account, show LoginActivity to follow this magazine
            val alert = AlertDialogFragment()
            alert.setTitleId(R.string.follow_magazine_interstitial_title)
            alert.setMessageId(R.string.follow_magazine_interstitial_subtitle)
            alert.setPositiveButtonId(R.string.follow_magazine_cta)
            alert.setNegativeButtonId(R.string.cancel_capitalized)
            alert.setCallback(object : DialogCallback() {
                override fun onConfirm(dialog: DialogFragment) {
                    // Same retry pattern: a successful login re-runs setFollowing. A failed login
                    // or a declined dialog leaves the state unchanged.
                    AccountLoginActivity.startForResult(findActivity(), "follow_button", RecommendedTopicListItem(section.displayTitle)) { loginResult ->
                        if (loginResult.isSuccessful()) {
                            setFollowing(following)
                        }
                    }
                }
            })
            alert.show(findActivity().supportFragmentManager, "login")
        } else if (section.isDirty() && FlipboardManager.instance.currentUser.sections.size <= 2) {
            // When the section is dirty and the user has at most two sections, a toast is shown
            // and nothing changes. Because this is tested before the follow branch, it applies to
            // follow taps as well as unfollow taps.
            findActivity().toaster.showMessage(context.getString(R.string.follow_last_topic_blocked))
        } else if (following) {
            // The follow snackbar below is shown straight away, without waiting for this
            // asynchronous add to finish.
            FlipboardManager.instance.currentUser.addSectionAsync(
                section,
                true,
                true,
                from,
                section.adMetrics?.follow,
                ad,
                feedId,
                ::tryShowPersonalizeSheet,
            )
            showSnackbarText(this, MessageFormatter.format(context.getString(R.string.follow_topic_snackbar_title_template), section.displayTitle), -1)
        } else {
            // addTempSection is called right away, before the user answers the confirmation
            // dialog.
            showUnfollowConfirm(section)
            FlipboardManager.instance.currentUser.addTempSection(section)
        }
    }

    /**
     * Displays child 1 when following and child 0 otherwise. The child is assigned only when it
     * differs, so the flip animation does not replay for an unchanged state.
     */
    fun ViewFlipper.showFollowingState(isFollowing: Boolean) {
        if (isFollowing && displayedChild != 1) {
            displayedChild = 1
        } else if (!isFollowing && displayedChild != 0) {
            displayedChild = 0
        }
    }

    /**
     * Syncs the flipper to the section's stored state on each attach, unless a callback owns it.
     * Then, outside edit mode, it subscribes to follow changes and delivers them on the main
     * thread, because the handler updates views.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (section != null && onFollowButtonClicked == null) {
            followingButtonFlipper.showFollowingState(section!!.isFollowing())
        }
        if (!isInEditMode) {
            val userSectionsObservable = User2.eventBus
                .events()
                .filter { it is FollowingChanged }
                .map { it as FollowingChanged }

            val bound = userSectionsObservable.bindTo(this)
            bound.observeOnMainThread()
                .doOnNext { onFollowingChanged(it) }
                .subscribe()
        }
    }

    fun setButtonCentered(centered: Boolean) {
        // if centered is false, align to end and center vertically, else center
        val params = followingButton.layoutParams as LayoutParams
        params.gravity = if (centered) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
        followingButton.layoutParams = params
    }

    /**
     * Inverted mode swaps the background and text color of the follow button and the background
     * and default tint of the following icon. False restores the normal resources.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.follow_button_inverted_selected)
            followButton.setTextColor(getColorCompat(context, R.color.follow_button_inverted_selected_text_color))

            followingButton.setBackgroundResource(R.drawable.follow_button_inverted_normal)
            followingButton.setDefaultColorResource(R.color.follow_button_inverted_accent)
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(getColorCompat(context, R.color.follow_button_text_color))

            followingButton.setBackgroundResource(R.drawable.follow_button_bg)
            followingButton.setDefaultColorResource(R.color.follow_button_icon_default)
        }
    }

    /**
     * Stores the listener instead of registering it on the frame. It is called only after one of
     * the two inner views is tapped, and taps on the frame itself do not reach it.
     */
    override fun setOnClickListener(OnClickListener: OnClickListener?) {
        clickListener = OnClickListener
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    /**
     * The displayed state follows section.isFollowing() only when no callback is set; otherwise
     * the caller must drive it.
     */
    fun setSection(section: Section) {
        this.section = section
        if (onFollowButtonClicked == null) {
            followingButtonFlipper.showFollowingState(section.isFollowing())
        }
    }

    private val followButton by bindView<TextView>(R.id.follow_button)
    private val followingButton by bindView<FLChameleonImageView>(R.id.following_icon)
    private val followingButtonFlipper by bindView<ViewFlipper>(R.id.following_button)

    private var clickListener: OnClickListener? = null
    /**
     * Any assignment recomputes the follow button. A user without a Flipboard account always gets
     * the fixed button width, whatever the value. Only such a user with the value true gets the
     * sign-in text and an icon scaled to 65% of its intrinsic size, so a 48×48 icon becomes 31×31.
     * The setter calls findActivity, so the view must already belong to an activity.
     */
    var requireAccount: Boolean = false
        set(value) {
            field = value
            val layoutParams = followButton.layoutParams
            layoutParams.width =
                if (FlipboardManager.instance.currentUser.hasNoFlipboardAccount()) resources.getDimensionPixelOffset(R.dimen.follow_button_width) else ViewGroup.LayoutParams.WRAP_CONTENT
            if (FlipboardManager.instance.currentUser.hasNoFlipboardAccount() && value) {
                val icon: Drawable = findActivity().getDrawableOrThrow(R.drawable.feeditem_action_like)
                icon.colorFilter = ColorUtils.colorFilterForResource(context, R.color.feeditem_action_icon_tint)
                icon.setBounds(0, 0, (icon.intrinsicWidth * 0.65).toInt(), (icon.intrinsicHeight * 0.65).toInt())
                followButton.setCompoundDrawables(icon, null, null, null)
                followButton.setText(R.string.empty_state_with_account_cta)
            } else {
                followButton.setCompoundDrawables(null, null, null, null)
                followButton.setText(R.string.follow_capitalized)
            }
        }
    /**
     * When set, this callback takes over both the follow action and the displayed state, and
     * event-bus updates are ignored.
     */
    var onFollowButtonClicked: ((section: Section, isFollowing: Boolean) -> Unit)? = null

    var onShowPersonalizeSheet: (() -> Unit)? = null
    private var feedId: String? = null
    /**
     * Source label passed on to the follow, unfollow, open-section and login calls.
     */
    var from: String = "follow_button"
    var ad: Ad? = null
    private var section: Section? = null
}
