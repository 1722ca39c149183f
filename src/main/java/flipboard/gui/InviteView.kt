/*
 * Shows a full-sheet card inviting the user to contribute to a section, with a background image, a
 * cover area and an action card below them. bindInvite fills in the texts and images, wires the
 * accept and dismiss buttons, and adds the action card as a child. Accepting may first require a
 * login step. It then shows a loading state until acceptContributorInvite reports a result, which
 * is passed to the caller's callback.
 */
package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ads2.ImageManager
import app.ads2.SignInHelper
import app.ads2.findActivity
import app.android.util.BottomSheetUtil
import app.android.util.MessageFormatter
import app.res3.DimenRes
import app.res3.IdRes
import app.res3.LayoutRes
import app.res3.StringRes
import flipboard.gui.section.acceptContributorInvite
import flipboard.gui.section.requireLoginForInvite
import flipboard.model.Invite
import flipboard.service.Section
import flipboard.service.ServiceConfig

class InviteView(context: Context) : MarginLayout(context) {
    private val coverView: View by bindView(IdRes.coverView)
    private val backgroundImageView: FLMediaView by bindView(IdRes.backgroundImage)
    private val titleTextView: TextView by bindView(IdRes.titleText)
    private val avatarImageView: FLMediaView by bindView(IdRes.avatarImage)
    private val authorTextView: TextView by bindView(IdRes.authorText)
    private val borderThicknessPx: Int by bindDimen(DimenRes.borderThickness)

    /**
     * Created here but only attached to this view inside bindInvite.
     */
    private val inviteLayout = ActionCardView(findActivity())

    init {
        LayoutInflater.from(context).inflate(LayoutRes.invite_view, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Positions are relative to this view, so the running offset starts at 0 rather than at
        // the top argument.
        var top = 0
        val width = right - left
        // The background is placed at the top without advancing the offset, so the cover is drawn
        // over it. The action card is placed below the cover, using the height that layoutTop
        // returns.
        MarginLayout.layoutTop(backgroundImageView, top, 0, width, 17)
        top += MarginLayout.layoutTop(coverView, top, 0, width, 1)
        MarginLayout.layoutTop(inviteLayout, top, 0, width, 1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = BottomSheetUtil.sheetHeight
        setMeasuredDimension(width, height)

        // The background fills the whole sheet height, and the action card may use at most that
        // height.
        measureChildView(backgroundImageView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        measureChildView(inviteLayout, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))

        // The cover gets whatever height is left after the action card's used height, so the card
        // has to be measured first.
        val usedHeight = MarginLayout.getUsedHeight(inviteLayout)
        measureChildWithMargins(coverView, widthMeasureSpec, 0, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY), usedHeight)
    }

    fun bindInvite(section: Section, invite: Invite, onDismissed: (Boolean) -> Unit) {
        titleTextView.text = invite.title
        ImageManager.with(context).load(ServiceConfig.getInstance().defaultMagazineImageURLString).into(backgroundImageView)
        if (invite.authorImage != null) {
            ImageManager.with(findActivity()).withBorder(borderThicknessPx, -1).load(invite.authorImage).into(avatarImageView)
        }
        authorTextView.text = findActivity().getString(StringRes.invite_author_format, invite.authorDisplayName)

        inviteLayout.titleTextView.setText(StringRes.invite_title)
        inviteLayout.descriptionTextView.text = MessageFormatter.format(findActivity().getString(StringRes.invite_description_format), invite.authorDisplayName, invite.title)
        inviteLayout.actionButtonPrimary.setText(StringRes.accept_invite)
        inviteLayout.actionButtonPrimary.visibility = View.VISIBLE
        inviteLayout.actionButtonPrimary.setOnClickListener { _ ->
            if (SignInHelper.hasPendingAccount) {
                requireLoginForInvite(findActivity(), section, invite) {
                    performInvite(section, invite, onDismissed)
                }
            } else {
                performInvite(section, invite, onDismissed)
            }
        }
        inviteLayout.actionButtonSecondary.visibility = View.VISIBLE
        inviteLayout.actionButtonSecondary.setText(StringRes.not_now)
        // Dismissing without accepting reports false.
        inviteLayout.actionButtonSecondary.setOnClickListener { onDismissed.invoke(false) }
        addView(inviteLayout)
    }

    private fun performInvite(section: Section, invite: Invite, callback: (Boolean) -> Unit) {
        // The button keeps its loading label until the accept request calls back, whatever the
        // result.
        inviteLayout.actionButtonPrimary.showLoading(resources.getString(StringRes.accepting_label))
        acceptContributorInvite(findActivity(), section, invite) {
            inviteLayout.actionButtonPrimary.hideLoading()
            callback.invoke(it)
        }
    }
}
