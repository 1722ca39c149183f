/*
 * Builds the action sheets offered from a feed item's menu and carries out what the user picks
 * there. The menu entry points all funnel into showItemActions, which offers share, a
 * see-less-of-this-source choice and report. Report leads through showReportDialog and
 * showFeedbackOptions to reportItem, which flags the item on the server. Choices that hide, mute
 * or lower a topic or source call into the current user. They then record a show_less usage event
 * through submitShowLessUsage, while reports record a report event through logReportUsage.
 */
package flipboard.gui.section

import android.view.View
import app.ads2.ShareUtils
import app.ads2.bindToView
import app.android.util.observeOnMainThread
import app.ads2.ActionSheet
import app.ads2.SocialHelper
import app.android.util.subscribeOnIo
import com.google.android.material.snackbar.Snackbar
import app.usage.UsageEvents
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import res.R

/** The "less like this" and report choices offered for a feed item: flagging it to Flipboard and recording the feedback. */
object FeedItemLessLikeThisOptions {

    /** Shows the overflow actions for [item] in an action sheet: share it, see less of its source, flag it. */
    fun showItemActions(activity: FlipboardActivity, item: FeedItem, section: Section?, showShare: Boolean, showLessLikeThis: Boolean, navFrom: String) {
        val sheet = ActionSheet(activity)
        // Share appears only when the caller allows it and the item's link can be shared.
        if (showShare && item.canShareLink) {
            sheet.addAction(R.string.share) { SocialHelper.shareItemSheet(activity, item, section, navFrom) }
        }
        // The author's display name wins over the source domain; when both are null the see-less
        // choice is left out.
        val sourceName = item.authorDisplayName ?: item.sourceDomain
        if (section != null && showLessLikeThis && sourceName != null) {
            sheet.addActionItem(activity.getString(R.string.less_of_this_title, sourceName)) {
                submitShowLessUsage(item, section, true, "less_of_this", null, navFrom, null)
                // The item is hidden locally right away, before the server request below is made.
                FlipboardManager.instance.currentUser.hideItem(item)
                // The preference type follows whichever value filled sourceName, so an item with
                // an author display name sends type author. The time is sent in whole seconds,
                // e.g. 5250 ms becomes 5, and the request is subscribed on the io scheduler.
                FlipboardManager.instance.flapClient.api.getNegativePreferences(if (item.authorDisplayName != null) "author" else "domain", sourceName, section.remoteId, System.currentTimeMillis() / 1000, false)
                    .subscribeOnIo().subscribe(EditionChangedEvent())
            }
        }
        // Reporting needs a section, so items shown without one get no report choice.
        if (section != null) {
            sheet.addAction(R.string.report_button, onActionClickListener = SimpleReportAction(activity, item, section, navFrom, null))
        }
        sheet.show()
    }

    /**
     * Uses isOverflowMenu as the see-less flag and always offers share, tagged item_overflow.
     */
    fun showOverflowMenu(activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section?, isOverflowMenu: Boolean = true) =
        showItemActions(activity, item, section, true, isOverflowMenu, "item_overflow")

    /**
     * Delegates to showItemActions with the caller's share and see-less flags, tagged
     * item_overflow.
     */
    fun showItemOverflowMenuFull(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section?,
        showFlip: Boolean = false,
        showShare: Boolean = true,
        showLessLikeThis: Boolean = true
    ) = showItemActions(activity, item, section, showShare, showLessLikeThis, "item_overflow")

    /**
     * Always offers the see-less choice; share follows showShareOption.
     */
    fun show(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section?,
        itemView: View?,
        contentView: View?,
        showFlipOption: Boolean = false,
        showShareOption: Boolean = true,
        isSpreadItem: Boolean = false,
        updateItemAtIndex: Boolean = false
    ) = showItemActions(activity, item, section, showShareOption, true, "item_overflow")

    /** The overflow menu of an item's attribution, offering to share it and to see less like it. */
    @JvmStatic
    fun showItemOverflowMenu(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section?,
        itemView: View?,
        contentView: View?,
        itemIndex: Int,
        showFlipOption: Boolean,
        showShareOption: Boolean,
        showLessLikeThis: Boolean,
        isSpreadItem: Boolean,
        updateItemAtIndex: Boolean
    ) = showItemActions(activity, item, section, showShareOption, showLessLikeThis, "item_overflow")

    /** A topic of an item that the user may ask to see less of. */
    data class TopicItem(val remoteId: String, val title: String?)

    /** While [contentView] is attached, tells the user when an item was hidden or a source muted. */
    fun subscribeToItemActions(activity: FlipboardActivity, contentView: View): io.reactivex.rxjava3.disposables.Disposable {
        // Events from the current user's feed events are tied to contentView and observed on the
        // main thread, since a snack bar touches views. Each event shows a short snack bar for its
        // event code, and the returned Disposable lets the caller stop listening sooner.
        return FlipboardManager.instance.currentUser.feedEvents.events()
            .bindToView(contentView)
            .observeOnMainThread()
            .subscribe { event -> ShareUtils.showSnackbar(contentView, activity, event.eventCode, Snackbar.LENGTH_SHORT) }
    }

    /** Why [item] was shown to the user, as sent by the server, e.g. the section it came from. */
    fun getReasonText(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): String? =
        item.reason?.text ?: item.reason?.sectionLinks?.firstOrNull()?.title

    /** Offers to mute [item]'s author or its source domain, under the [reasonText] saying why it was shown. */
    fun showMuteOptions(activity: FlipboardActivity, item: FeedItem, section: Section, reasonText: String?, navFrom: String) {
        val sheet = ActionSheet(activity)
        // A null or blank reason adds no header, leaving just the mute title.
        if (!reasonText.isNullOrBlank()) {
            sheet.addSectionHeader(reasonText)
        }
        sheet.addSectionTitleResId(R.string.mute_something_or_someone)
        val user = FlipboardManager.instance.currentUser
        // The author choice needs an author section link and a name, taken from the link's title
        // first, then from the author's display name.
        item.authorSectionLink?.let { author ->
            val name = author.title ?: item.authorDisplayName
            if (name != null) {
                // Muting an author goes through its section link and records no usage event here.
                sheet.addActionItem(activity.getString(R.string.mute_profile_message_format, name)) { user.muteAuthorFromLink(author) }
            }
        }
        // A blank domain is treated like a missing one, so no domain choice is offered.
        item.sourceDomain?.takeIf { it.isNotBlank() }?.let { domain ->
            sheet.addActionItem(activity.getString(R.string.mute_profile_message_format, domain)) {
                user.muteSourceDomain(domain)
                // The domain is sent as the event's target id, with type mute_domain.
                submitShowLessUsage(item, section, true, "mute_domain", domain, navFrom, null)
            }
        }
        sheet.show()
    }

    /** Offers to hide [item] from the user's feeds for good. */
    fun showHideOptions(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
        ActionSheet(activity)
            .addAction(R.string.hide_forever) {
                // Hides the item first, then records a show_less event of type hide.
                FlipboardManager.instance.currentUser.hideItem(item)
                submitShowLessUsage(item, section, true, "hide", null, navFrom, null)
            }
            .show()
    }

    /** Lets the user pick why [item] is being reported, then reports it for that reason. */
    fun showReportDialog(activity: FlipboardActivity, item: FeedItem, section: Section, source: String, filter: UsageEvent.Filter?) {
        // Inappropriate goes through showFeedbackOptions with confirm set, so the user sees the
        // flag dialog; each other reason hands the item, section, source and filter to its own
        // action object.
        ActionSheet(activity)
            .addSectionTitleResId(R.string.report_title)
            .addAction(R.string.flag_inappropriate) { showFeedbackOptions(activity, item, section, source, "inappropriate", "inappropriate", true, filter) }
            .addActionItem("paywall", onActionClickListener = PaywallReportAction(item, section, source, filter))
            .addActionItem("intrusive ads", onActionClickListener = IntrusiveAdsReportAction(activity, item, section, source, filter))
            .addActionItem("offensive", onActionClickListener = OffensiveReportAction(activity, item, section, source, filter))
            .addActionItem("nsfw", onActionClickListener = NsfwReportAction(activity, item, section, source, filter))
            .addActionItem("objectionable", onActionClickListener = ObjectionableReportAction(activity, item, section, source, filter))
            .addAction(R.string.report_copyright_title, onActionClickListener = CopyrightReportAction(item, section, source, filter, activity))
            .addAction(R.string.report_trademark_title, onActionClickListener = TrademarkReportAction(item, section, source, filter, activity))
            .show()
    }

    /** Lets the user pick one of [topics] of [item] to see less of, and records that choice. */
    fun showTopicOptions(activity: FlipboardActivity, item: FeedItem, section: Section, source: String, topics: List<TopicItem>) {
        val sheet = ActionSheet(activity)
        // Each topic is labelled by its title, or by its remote id when the title is null; an
        // empty list still calls show with no actions added.
        topics.forEach { topic ->
            sheet.addActionItem(topic.title ?: topic.remoteId) {
                // Records type less_of_topic with the topic's remote id as target.
                submitShowLessUsage(item, section, true, "less_of_topic", topic.remoteId, source, null)
            }
        }
        sheet.show()
    }

    /** Reports [item] with [flagType] and [reason]; when [confirm] is set the user confirms first. */
    fun showFeedbackOptions(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        source: String,
        flagType: String,
        reason: String,
        confirm: Boolean,
        filter: UsageEvent.Filter?
    ) {
        // With confirm set, the flag dialog from SocialHelper takes over with flagType; otherwise
        // the item is reported at once.
        if (confirm) {
            SocialHelper.UserReports.showFlagDialog(activity, section, item, flagType, true, null, null)
        } else {
            reportItem(activity, item, section, source, flagType, reason, filter)
        }
    }

    fun reportItem(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        source: String,
        flagType: String,
        reason: String,
        filter: UsageEvent.Filter? = null
    ) {
        // The section reported is the item's sectionIdToReportWhenFlagged when present, else the
        // section's remote id; the request runs on the io scheduler.
        FlipboardManager.instance.flapClient.api.flagItemDetailed(
            item.feedItemSocialId,
            item.sectionIdToReportWhenFlagged ?: section.remoteId,
            item.sourceURL,
            flagType
        ).subscribeOnIo().subscribe(EditionChangedEvent())
        // The report is logged as successful right after the request is started, without waiting
        // for the server.
        logReportUsage(item, section, true, reason, source, filter)
        // Posts a FLAGGED_ITEM feedback event so subscribers to the user's item feedback can react
        // to the flagged item.
        FlipboardManager.instance.currentUser.itemFeedbackEvents.post(User2.ItemFeedback(User2.ItemFeedbackType.FLAGGED_ITEM, item))
    }

    fun logReportUsage(item: FeedItem, section: Section, success: Boolean, reason: String, source: String, filter: UsageEvent.Filter?) {
        // Builds an item report event; success is stored as 1 or 0, and the filter is set only
        // when one is given.
        val event = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, item, null)
        event[UsageEvent.CommonEventData.type] = reason
        event[UsageEvent.CommonEventData.success] = if (success) 1 else 0
        event[UsageEvent.CommonEventData.nav_from] = source
        filter?.let { event[UsageEvent.CommonEventData.filter] = it }
        event.submit()
    }

    fun submitShowLessUsage(
        item: FeedItem,
        section: Section,
        success: Boolean,
        reason: String,
        targetId: String?,
        source: String,
        filter: UsageEvent.Filter?
    ) {
        // Same shape as logReportUsage but with the show_less action and an optional target id,
        // such as the muted domain or topic id.
        val event = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, item, null)
        event[UsageEvent.CommonEventData.type] = reason
        event[UsageEvent.CommonEventData.success] = if (success) 1 else 0
        event[UsageEvent.CommonEventData.nav_from] = source
        targetId?.let { event[UsageEvent.CommonEventData.target_id] = it }
        filter?.let { event[UsageEvent.CommonEventData.filter] = it }
        event.submit()
    }
}

/** Shows the overflow actions of a storyboard or cover item. */
fun showItemOverflowMenu(
    activity: FlipboardActivity,
    anchor: View,
    item: FeedItem,
    section: Section?,
    allowFlip: Boolean = false,
    allowShare: Boolean = true,
    allowMute: Boolean = false
) = FeedItemLessLikeThisOptions.showItemActions(activity, item, section, allowShare, allowMute, "item_overflow")
