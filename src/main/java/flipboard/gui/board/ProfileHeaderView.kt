/*
 * Shows a profile header (avatar, name, @username with a follower count, bio) stacked over a
 * background card, filled either from the signed-in account or from a Section. onMeasure sums the
 * stacked children's heights and derives how far the header can collapse and how small the avatar
 * may get. onLayout places the children and works out how far the avatar must move to reach the
 * placeholder slot inside the collapsed band. When the parent is an AppBarLayout, the offset
 * listener uses those values to shrink and slide the avatar as the bar collapses. Taps on the
 * avatar, name and username call the profile callback; taps on the follower count call the
 * followers callback.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import app.android.util.lerp
import app.android.util.setTextOrHide
import flipboard.gui.MarginLayout
import flipboard.gui.bindDimen as bindDimenLazy
import flipboard.gui.bindView
import flipboard.gui.section.SectionCoverUtil
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads2.ImageManager
import res.Dimens
import res.Drawables
import res.Ids
import res.Layouts
import res.Strings

class ProfileHeaderView(context: Context, attrs: AttributeSet) : MarginLayout(context, attrs) {
    /**
     * Set in onMeasure as minimumHeight minus measuredHeight, so it is negative whenever the
     * header is taller than its collapsed height, matching the sign of AppBarLayout's offsets.
     */
    private var collapseDistance: Float = 0f
    /**
     * Pixel distance from the avatar's laid-out spot to its centred spot in the placeholder,
     * recomputed on every layout and applied in full once collapse progress reaches 1.
     */
    private var avatarOffsetX = 0
    private var avatarOffsetY = 0
    private var onProfileClickListener: (() -> Unit)? = null
    private var onFollowersClickListener: (() -> Unit)? = null
    private val avatarImageViewPlaceholder by bindView<View>(Ids.avatar_image_view_placeholder)
    private val avatarImageView by bindView<ImageView>(Ids.avatar_image_view)
    private val cardView by bindView<View>(Ids.card_view)
    private val nameTextView by bindView<TextView>(Ids.name_text_view)
    private val usernameAndFollowersCountLayout by bindView<View>(Ids.username_and_followers_count_layout)
    private val usernameTextView by bindView<TextView>(Ids.username_text_view)
    private val followersCountSeparatorView by bindView<View>(Ids.followers_count_separator_view)
    private val followersCountTextView by bindView<TextView>(Ids.followers_count_text_view)
    private val bioTextView by bindView<TextView>(Ids.bio_text_view)
    private val profileAvatarSizeLazy = bindDimenLazy(Dimens.profile_avatar_size)
    private val profileAvatarSize get() = profileAvatarSizeLazy.value.toInt()
    private val profileButtonsIconSizeLazy = bindDimenLazy(Dimens.profile_buttons_icon_size)
    private val profileButtonsIconSize get() = profileButtonsIconSizeLazy.value.toInt()
    private val verifiedIconPaddingLazy = bindDimenLazy(Dimens.verified_icon_padding)
    private val verifiedIconPadding get() = verifiedIconPaddingLazy.value.toInt()
    private val offsetListener = AvatarScrollListener()
    /**
     * Avatar scale at full collapse, set in onMeasure so the avatar ends at the button icon's
     * size.
     */
    private var minScale = 1f

    init {
        LayoutInflater.from(context).inflate(Layouts.profile_header_view, this)
        // The avatar, the name and the username all lead to the same profile callback.
        avatarImageView.setOnClickListener(::onAvatarClicked)
        nameTextView.setOnClickListener(::onNameClicked)
        usernameTextView.setOnClickListener(::onUsernameClicked)
        followersCountTextView.setOnClickListener(::onFollowersCountClicked)
    }

    private fun onUsernameClicked(view: View) {
        onProfileClickListener?.invoke()
    }

    private fun onFollowersCountClicked(view: View) {
        onFollowersClickListener?.invoke()
    }

    private fun onAvatarClicked(view: View) {
        onProfileClickListener?.invoke()
    }

    private fun onNameClicked(view: View) {
        onProfileClickListener?.invoke()
    }

    fun updateFromAccount(context: Context) {
        // With no "flipboard" account, the signed-out label is shown with no image and no
        // username; the bio is null too.
        val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
        val name: String?
        val profileImageUrl: String?
        val screenName = account?.let { "@${it.screenName}" }
        val description = account?.userService?.description
        if (account != null) {
            name = account.name
            profileImageUrl = account.profileImageUrl
        } else {
            name = context.getString(Strings.username_signed_out_human)
            profileImageUrl = null
        }
        // Built from the account name, which is null when signed out, not from the label shown in
        // that case.
        val placeholderDrawable = SectionCoverUtil.createPlaceholderDrawable(context, account?.name, profileAvatarSize)
        if (profileImageUrl != null) {
            ImageManager.with(context).circleCrop()
                    .placeholder(placeholderDrawable).load(profileImageUrl).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderDrawable)
        }
        nameTextView.setTextOrHide(name)
        usernameTextView.setTextOrHide(screenName)
        bioTextView.setTextOrHide(description)
    }

    fun updateFromSection(section: Section) {
        val name = section.authorName
        val profileSectionLink = section.meta.profileSectionLink
        val description = profileSectionLink?.description
        val screenName = profileSectionLink?.let { "@${it.username}" }
        val verifiedType = profileSectionLink?.verifiedType
        val placeholderDrawable = SectionCoverUtil.createPlaceholderDrawable(context, name, profileAvatarSize)
        val image = profileSectionLink?.image
        if (image != null) {
            ImageManager.with(context).circleCrop()
                    .placeholder(placeholderDrawable).load(image).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderDrawable)
        }
        nameTextView.setTextOrHide(name)
        // The verified icon goes in the right-hand compound drawable slot only when the section
        // link carries a verified type.
        if (verifiedType != null) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, Drawables.ic_verified, 0)
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        }
        usernameTextView.setTextOrHide(screenName)
        bioTextView.setTextOrHide(description)
    }

    fun getOnFollowersClickListener(): (() -> Unit)? = onFollowersClickListener

    fun getOnProfileClickListener(): (() -> Unit)? = onProfileClickListener

    /**
     * The offset listener is only hooked up when the direct parent is an AppBarLayout; inside any
     * other parent the avatar never animates.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (parent is AppBarLayout) {
            (parent as AppBarLayout).addOnOffsetChangedListener(offsetListener)
        }
    }

    /**
     * Unregisters before super so the listener goes away together with the attachment it was added
     * on.
     */
    override fun onDetachedFromWindow() {
        if (parent is AppBarLayout) {
            (parent as AppBarLayout).removeOnOffsetChangedListener(offsetListener)
        }
        super.onDetachedFromWindow()
    }

    private inner class AvatarScrollListener : AppBarLayout.OnOffsetChangedListener {
        /**
         * verticalOffset is zero when expanded and grows negative while collapsing.
         */
        override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
            val d = verticalOffset.toFloat()
            // Undoes the scroll shift, so the card stays where it is on screen.
            cardView.translationY = -d

            // Dividing by 0.4 makes the avatar finish its change within the first 40% of the
            // collapse. Example: collapseDistance -450 and offset -90 give -90 / -450 / 0.4 = 0.5,
            // and from offset -180 on, progress stays capped at 1.
            val progress = (d / collapseDistance / 0.4f).coerceAtMost(1f)
            // Blends between full size 1 and minScale according to progress.
            val scale = progress.lerp(1f, minScale)
            avatarImageView.apply {
                scaleX = scale
                scaleY = scale
                translationX = avatarOffsetX * progress
                // Subtracting d keeps the avatar's motion relative to the screen, like the card,
                // while it slides toward the placeholder.
                translationY = avatarOffsetY * progress - d
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        val right = r - l - paddingRight
        val cl = MarginLayout
        // The card is laid out at the top, but its height is not added to the running offset, so
        // the avatar starts at the same top and sits over it.
        cl.layoutTop(cardView, top, left, right, Gravity.CENTER_HORIZONTAL)
        // Each layoutTop result is added to the running offset, so the name, the username row and
        // the bio stack directly below one another.
        val innerBottom = top + cl.layoutTop(avatarImageView, top, left, right, Gravity.START)
        val innerTop2 = innerBottom + cl.layoutTop(nameTextView, innerBottom, left, right, Gravity.START)
        val innerBottom2 = innerTop2 + cl.layoutTop(usernameAndFollowersCountLayout, innerTop2, left, right, Gravity.START)
        cl.layoutTop(bioTextView, innerBottom2, left, right, Gravity.START)

        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The placeholder is placed at the start edge (the right edge in RTL), centred vertically
        // within the 0..minimumHeight band, which is the part that stays visible after collapse.
        cl.layoutStartOrEnd(avatarImageViewPlaceholder, if (isRtl) right else left, 0, minimumHeight,
                Gravity.CENTER_VERTICAL, isRtl)
        avatarOffsetX = if (isRtl) {
            avatarImageViewPlaceholder.right - avatarImageView.right -
                    (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        } else {
            // Aligns the avatar's centre with the placeholder's centre. Example: placeholder left
            // 16 and width 48, avatar left 0 and width 96: 16 - 0 + (48 - 96) / 2 = -8.
            avatarImageViewPlaceholder.left - avatarImageView.left +
                    (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }
        avatarOffsetY = avatarImageViewPlaceholder.top - avatarImageView.top +
                (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildView(bioTextView, widthMeasureSpec, heightMeasureSpec)
        val cl = MarginLayout
        // Only the four stacked children count toward the height; the card and the placeholder add
        // nothing.
        val h = cl.getMarginHeight(avatarImageView) +
                cl.getMarginHeight(nameTextView) +
                cl.getMarginHeight(usernameAndFollowersCountLayout) +
                cl.getMarginHeight(bioTextView)
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(h, heightMeasureSpec))
        // Has to run after setMeasuredDimension, because it reads measuredHeight.
        collapseDistance = (minimumHeight - measuredHeight).toFloat()
        // Skipped when the avatar is zero width, to avoid dividing by zero; minScale then keeps
        // its earlier value. Example: a 24px icon over a 96px avatar gives 0.25.
        if (avatarImageView.measuredWidth > 0) {
            minScale = profileButtonsIconSize / avatarImageView.measuredWidth.toFloat()
        }
    }

    // Follower count
    fun setFollowersCount(followersCount: String?) {
        val user = FlipboardManager.instance.currentUser
        // The user's hide-followers setting wins over any count passed in. Otherwise the separator
        // shows only for a non-blank count.
        when {
            user.isFollowersCountHidden() -> {
                followersCountSeparatorView.visibility = View.GONE
                followersCountTextView.visibility = View.GONE
            }
            followersCount.isNullOrBlank() -> {
                followersCountSeparatorView.visibility = View.GONE
                followersCountTextView.setTextOrHide(followersCount)
            }
            else -> {
                followersCountSeparatorView.visibility = View.VISIBLE
                followersCountTextView.setTextOrHide(followersCount)
            }
        }
    }

    fun setOnFollowersClickListener(onFollowersClickListener: (() -> Unit)?) {
        this.onFollowersClickListener = onFollowersClickListener
    }

    fun setOnProfileClickListener(onProfileClickListener: (() -> Unit)?) {
        this.onProfileClickListener = onProfileClickListener
    }
}
