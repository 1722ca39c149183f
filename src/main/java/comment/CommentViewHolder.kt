/*
 * Binds one comment into a recycled row and turns taps on it into actions. bind stores the
 * comment, its reply target and nesting level. It then fills in the avatar, name, linked body,
 * timestamp and service icon, plus an action line with clickable reply and more labels and the
 * current vote. Reply taps go through the MentionSuggester's input, vote taps update the toggles
 * and action line at once and report to the VoteListener, and author taps open the author's
 * section. bind must run before any tap handler, since the handlers read the lateinit comment and
 * replyItem.
 */
package comment

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImageManager
import app.ads2.SocialHelper
import app.ads2.TimeFormatter
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonImageView as FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.bindDimen as lazyDimen
import flipboard.gui.lazyString
import flipboard.gui.section.SectionCoverUtil
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.model.Commentary.CommentVote
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.FLTextUtil
import app.res3.ColorRes
import app.res3.ColorRes2
import app.res3.DrawableIds
import app.res3.IdRes
import app.res3.StringRes
import app.android.util.BottomSheetUtil
import app.android.util.ColorUtils.colorFilterForResource
import app.android.util.getThemeDataValue

class CommentViewHolder(
    val commentaryHandler: MentionSuggester,
    private val onVoteListener: VoteListener,
    itemView: View,
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Taken from itemView in init; used for theme values, image loading and placeholders.
     */
    private val context: Context
    private val avatarImageView: ImageView by bindView<ImageView>(IdRes.comment_avatar)
    private val usernameTextView: TextView by bindView<TextView>(IdRes.comment_username)
    private val commentBodyTextView: TextView by bindView<TextView>(IdRes.comment_body)
    private val commentActionsTextView: TextView by bindView<TextView>(IdRes.comment_actions_text)
    private val timestampTextView: TextView by bindView<TextView>(IdRes.comment_timestamp)
    private val commentResponseHeader: FLTextView by bindView<FLTextView>(IdRes.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton by bindView<FLChameleonToggleButton>(IdRes.comment_upvote)
    private val downvoteToggle: FLChameleonToggleButton by bindView<FLChameleonToggleButton>(IdRes.comment_downvote)
    private val serviceIconView: FLMediaView by bindView<FLMediaView>(IdRes.comment_service_icon)
    private val commentActionsView: View by bindView<View>(IdRes.comment_actions)
    private val commentRemovingStatusView: View by bindView<View>(IdRes.comment_removing_status)
    private val commentRemovingProgressView: FLBusyView by bindView<FLBusyView>(IdRes.comment_removing_progress)
    private val replyLabel: String by lazyString(StringRes.comment_reply)
    private val separator: String by lazyString(StringRes.comment_action_separator)
    private val moreLabel: String by lazyString(StringRes.comment_more)

    private val upvoteLabel: String by lazyString(StringRes.comment_upvoted)
    private val downvoteLabel: String by lazyString(StringRes.comment_downvoted)
    private val avatarSize: Int by lazyDimen(DrawableIds.comment_avatar_size)
    private val baseIndent: Int by lazyDimen(DrawableIds.comment_base_indent)
    private val indentPerLevel: Int by lazyDimen(DrawableIds.comment_indent_per_level)
    /**
     * Set by bind; reading it earlier, such as from a tap on an unbound row, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var comment: Commentary

    // Comment that a reply goes to instead of this one when the row sits at indentation level 1.
    private var parentComment: Commentary? = null

    // Nesting depth of the displayed comment; drives the row's start padding.
    var indentationLevel: Int = 0
        private set
    private lateinit var replyItem: FeedItem
    /**
     * Run by the more label in the action line; when null, that label does nothing.
     */
    var replyClickAction: (() -> Unit)? = null

    /**
     * Builds the action line. The reply label and a separator come first, but only when the
     * comment is not a response and the user is not anonymous; the more label is always added.
     * Both labels are clickable spans drawn without underline in the theme's action color.
     */
    private fun buildCommentText(): SpannableStringBuilder {
        var content = SpannableStringBuilder()
        if (!comment.isResponse && !FlipboardManager.instance.currentUser.isAnonymous()) {
            content = FLTextUtil.appendClickable(content, replyLabel, object : ClickableSpan() {
                override fun onClick(view: View) {
                    // Clears any draft first so the reply starts from an empty input.
                    commentaryHandler.commentInput?.clear()
                    val parent = parentComment
                    // On level 1 with a parent, the reply goes to the parent and this comment's
                    // author is added as a mention. At any other level, or with no parent, it goes
                    // to this comment. Example: a level-1 row under comment P replies to P with
                    // this author mentioned.
                    if (indentationLevel == 1 && parent != null) {
                        val fingerinput = commentaryHandler.commentInput
                        if (fingerinput != null) {
                            fingerinput.addMention(this@CommentViewHolder.comment.findAuthorSectionLink()?.userID, this@CommentViewHolder.comment.authorDisplayName);
                        }
                        commentaryHandler.setReplyToComment(replyItem, parent)
                    } else {
                        commentaryHandler.setReplyToComment(replyItem, this@CommentViewHolder.comment)
                    }

                    // Focus and keyboard are only requested when an input exists.
                    commentaryHandler.commentInput?.let { fingerinput ->
                        fingerinput.requestFocus()
                        BottomSheetUtil.showSoftKeyboard(itemView.context, fingerinput, 1)
                    }
                }

                override fun updateDrawState(drawState: TextPaint) {
                    super.updateDrawState(drawState)
                    // Drops the default link underline so the labels read as actions rather than
                    // links.
                    drawState.setUnderlineText(false)
                    drawState.color = getThemeDataValue(context, ColorRes.comment_action_color)
                }
            })
            content.append(separator)
        }

        content = FLTextUtil.appendClickable(content, moreLabel, object : ClickableSpan() {
            override fun onClick(widget: View) {
                replyClickAction?.invoke()
            }

            override fun updateDrawState(drawState: TextPaint) {
                super.updateDrawState(drawState)
                drawState.setUnderlineText(false)
                drawState.color = getThemeDataValue(context, ColorRes.comment_action_color)
            }
        })
        return content
    }

    /**
     * Rebuilds the action line from scratch. For an UP or DOWN vote it adds a separator and the
     * matching label in bold; NONE returns the plain action line. Example: UP gives reply,
     * separator, more, separator, bold upvote label.
     */
    private fun buildVoteText(vote: CommentVote): SpannableStringBuilder {
        var content = buildCommentText()
        if (vote != CommentVote.NONE) {
            content.append(separator)
            content = FLTextUtil.appendWithTypeface(
                content,
                if (vote == CommentVote.UP) upvoteLabel else downvoteLabel,
                FlipboardManager.instance.boldTypeface
            )
        }
        return content
    }

    /**
     * Hidden comments show avatar, time, name and body at 40 percent opacity. Other comments are
     * reset to full opacity, which matters when a holder is reused.
     */
    private fun setDimmed(dimmed: Boolean) {
        avatarImageView.setAlpha(if (dimmed) 0.4f else 1.0f)
        timestampTextView.setAlpha(if (dimmed) 0.4f else 1.0f)
        usernameTextView.setAlpha(if (dimmed) 0.4f else 1.0f)
        commentBodyTextView.setAlpha(if (dimmed) 0.4f else 1.0f)
    }

    /**
     * Checks at most one toggle and replaces the action line text with the vote-aware version.
     */
    private fun bindVote(vote: CommentVote) {
        upvoteToggle.setChecked(vote == CommentVote.UP)
        downvoteToggle.setChecked(vote == CommentVote.DOWN)
        commentActionsTextView.setText(buildVoteText(vote))
    }

    /**
     * Start padding grows linearly with depth. Example: with baseIndent 8 and indentPerLevel 16,
     * level 2 gives 8 + 32 = 40 pixels.
     */
    private fun paddingForLevel(indentationLevel: Int): Int {
        return baseIndent + (indentationLevel * indentPerLevel)
    }

    /**
     * While busy, the action controls are hidden, the removing status is shown and author taps are
     * disabled; passing false restores all of it.
     */
    fun setBusy(busy: Boolean) {
        avatarImageView.setClickable(!busy)
        usernameTextView.setClickable(!busy)
        commentRemovingStatusView.setVisibility(if (busy) View.VISIBLE else View.GONE)
        commentActionsView.setVisibility(if (busy) View.GONE else View.VISIBLE)
    }

    /**
     * Fields are stored first because the action-line builder and the tap handlers read them.
     * parentComment defaults to null, and without it a reply always targets this comment.
     */
    fun bind(comment: Commentary, replyItem: FeedItem, indentationLevel: Int, parentComment: Commentary? = null) {
        this.comment = comment
        this.parentComment = parentComment
        this.indentationLevel = indentationLevel
        this.replyItem = replyItem
        // Clears any busy state left over from the row this holder showed before.
        this.setBusy(false)
        usernameTextView.setText(comment.authorDisplayName)
        // Only the start padding changes; top, end and bottom keep their current values.
        this.itemView.setPaddingRelative(
            paddingForLevel(indentationLevel),
            this.itemView.paddingTop,
            this.itemView.paddingEnd,
            this.itemView.paddingBottom
        )
        val placeholder = SectionCoverUtil.createPlaceholderDrawable(
            context,
            comment.authorDisplayName,
            avatarSize
        )
        // Clears the old image so a recycled row never shows the previous author while the new
        // image loads.
        avatarImageView.setImageDrawable(null)
        val url: String? = comment.authorImage?.image
        // A null, empty or blank image URL skips loading and shows the name-based placeholder
        // instead.
        if (url != null && !url.isBlank()) {
            ImageManager.with(context)
                .withDefaultBorder()
                .withFallbackUrl(comment.authorImage.image)
                .placeholder(placeholder).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholder)
        }
        commentBodyTextView.setText(
            FLTextUtil.linkifyString(
                comment.text,
                comment.sectionLinks,
                null,
                null,
                "sectionLink",
                getThemeDataValue(context, ColorRes.comment_link_color),
                null
            )
        )
        // Long press is enabled only for comments the user can delete or report.
        itemView.setLongClickable(comment.canDelete || SocialHelper.isReportableComment(comment))
        // dateCreated is scaled by 1000 before formatting, treating it as seconds and passing
        // milliseconds.
        val relativeTimeString = TimeFormatter.formatTimeAgoStyled(
            context,
            comment.dateCreated * 1000,
            true
        )
        timestampTextView.setText(relativeTimeString)
        val service = comment.service
        // The icon shows only when a service is set and differs from the one literal service name
        // compared here. It stays visible even when the config has no icon to load.
        val showService = service != null && ("flipboard" != service)
        if (service != null && ("flipboard" != service)) {
            val serviceIcon =
                FlipboardManager.instance.getConfigService(service).icon
            if (serviceIcon != null) {
                ImageManager.with(context).withFallbackUrl(serviceIcon)
                    .intoMediaView(serviceIconView)
            }
        }
        serviceIconView.setVisibility(if (showService) View.VISIBLE else View.GONE)
        commentActionsTextView.setText(buildCommentText())
        // Needed so the clickable spans in the action line respond to taps.
        FLTextUtil.enableLinkMovement(commentActionsTextView)
        setDimmed(comment.hidden)
        val voteState = comment.commentVoteState
        // Replaces the text set just above with a version that includes the vote label.
        bindVote(voteState)
        commentResponseHeader.setVisibility(if (comment.isResponse) View.VISIBLE else View.GONE)
        // Vote toggles follow the same rule as the reply label: hidden on responses and for
        // anonymous users.
        val showVote = !comment.isResponse && !FlipboardManager.instance.currentUser.isAnonymous()
        upvoteToggle.setVisibility(if (showVote) View.VISIBLE else View.GONE)
        downvoteToggle.setVisibility(if (showVote) View.VISIBLE else View.GONE)
    }

    /**
     * Receives each vote change along with an action name: upvote, cancel_upvote, downvote or
     * cancel_downvote.
     */
    interface VoteListener {
        fun onVote(activity: FlipboardActivity, comment: Commentary, vote: CommentVote, logAction: String)
    }

    init {
        context = itemView.context
        // Tints the removing spinner with the theme's progress color.
        commentRemovingProgressView.getIndeterminateDrawable()
            .setColorFilter(colorFilterForResource(itemView.context, ColorRes2.comment_progress_color))
        val openAuthorSection = object : View.OnClickListener {
            override fun onClick(view: View) {
                // Comments with no author section link ignore taps on the name and avatar.
                val link = comment.findAuthorSectionLink()
                if (link != null) {
                    val sectionLauncher = SectionLauncher.fromFeedSectionLink(link)
                    val viewContext = itemView.context
                    sectionLauncher.launch(viewContext, "social_card")
                }
            }
        }
        usernameTextView.setOnClickListener(openAuthorSection)
        avatarImageView.setOnClickListener(openAuthorSection)
        upvoteToggle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Taps do nothing when the context does not unwrap to the expected activity type.
                val activity =
                    BottomSheetUtil.unwrapContext(itemView.context) as? FlipboardActivity
                if (activity != null) {
                    // When the SocialHelper author check passes, the vote is applied; otherwise a
                    // login prompt opens.
                    if (SocialHelper.flipboardAuthor(comment)) {
                        // Clearing the opposite toggle first keeps the two toggles mutually
                        // exclusive. Example: with upvote already checked, another tap gives NONE
                        // and cancel_upvote.
                        downvoteToggle.setChecked(false)
                        val checked = !upvoteToggle.isChecked
                        upvoteToggle.setChecked(checked)
                        val vote =
                            if (checked) CommentVote.UP else CommentVote.NONE
                        // Updates the action line right away, before the listener handles the
                        // vote.
                        commentActionsTextView.setText(buildVoteText(vote))
                        onVoteListener.onVote(
                            activity,
                            comment,
                            vote,
                            if (checked) "upvote" else "cancel_upvote"
                        )
                    } else {
                        SocialHelper.showLoginPrompt(activity)
                    }
                }
            }
        })
        downvoteToggle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val activity =
                    BottomSheetUtil.unwrapContext(itemView.context) as? FlipboardActivity
                if (activity != null) {
                    if (SocialHelper.flipboardAuthor(comment)) {
                        // Mirrors the upvote handler: clears upvote, flips downvote, then reports
                        // DOWN with downvote or NONE with cancel_downvote.
                        upvoteToggle.setChecked(false)
                        val checked = !downvoteToggle.isChecked
                        downvoteToggle.setChecked(checked)
                        val vote =
                            if (checked) CommentVote.DOWN else CommentVote.NONE
                        commentActionsTextView.setText(buildVoteText(vote))
                        onVoteListener.onVote(
                            activity,
                            comment,
                            vote,
                            if (checked) "downvote" else "cancel_downvote"
                        )
                    } else {
                        SocialHelper.showLoginPrompt(activity)
                    }
                }
            }
        })
    }

    companion object ViewHolderCompanion
}
