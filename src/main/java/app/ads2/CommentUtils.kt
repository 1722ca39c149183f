/*
 * Groups the dialog, network and bottom-sheet callbacks used by comment and item actions:
 * reporting, flagging, sharing, promoting to cover and removing from a magazine. Dialog callbacks
 * act on the positive, negative or cancel button and mostly hand off to FlipboardManager's current
 * user, its flap client API or a toast. The FlapCallback classes log the outcome and record usage
 * events or post user events. The bottom-sheet listeners animate or change the content behind a
 * sheet and undo those changes once it is dismissed or hidden, removing themselves so each
 * instance serves one sheet.
 */
package app.ads2

import android.animation.ArgbEvaluator
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.android.util.BottomSheetUtil
import app.res3.StringRes
import app.usage.UsageEvents
import com.flipboard.bottomsheet.BottomSheetLayout
import com.google.android.material.snackbar.Snackbar
import flipboard.gui.dialog.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActivityCountsText
import flipboard.gui.CustomToast
import flipboard.gui.board.MagazineActions as BoardUsageTracker
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FlapObjectResult
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents
import java.util.concurrent.atomic.AtomicReference
import com.flipboard.bottomsheet.OnSheetDismissedListener
import com.flipboard.bottomsheet.ViewTransformer
import io.reactivex.rxjava3.schedulers.Schedulers
import events.EditionChangedEvent
import io.reactivex.rxjava3.core.Observable

object CommentUtils {

    /**
     * Posts the reporting toast on the activity found from the view; CommentaryDialogCallback
     * calls this before it notifies its flag listener.
     */
    fun reportComment(comment: Commentary, section: Section, item: FeedItem, view: View) {
        val activity = view.findActivity()
        CustomToast.postMessage(activity, activity.getString(StringRes.reporting_comment))
    }

    /**
     * Named after this object's simple class name; callers check isEnabled before they log.
     */
    val logger: DebugLogger = DebugLogger.create(CommentUtils::class.java.simpleName)

    /**
     * Read on every access rather than cached, so it returns FlipboardManager.instance as it is at
     * call time.
     */
    val flipboardManager: FlipboardManager
        get() = FlipboardManager.instance

    interface FlagCommentListener {
        fun onCommentFlagged()
    }

    /**
     * Dismissal handler that restores the screen behind a sheet: it puts the hidden view back in
     * place of the activity's content view, returns the faded views to full opacity, clears the
     * sheet background and then removes itself.
     */
    class BottomSheetShowListener(
        internal val activity: FlipboardActivity,
        internal val viewToHideUnderBottomSheet: View,
        internal val viewsToFadeDuringAnimation: List<View>
    ) : OnSheetDismissedListener {
        override fun onDismissed(sheetLayout: BottomSheetLayout) {
            // The swap is skipped when the hidden view is already the content view, so swapViews
            // is never asked to swap a view with itself.
            if (this.activity.contentView2 != this.viewToHideUnderBottomSheet) {
                BottomSheetUtil.swapViews(
                    this.viewToHideUnderBottomSheet,
                    this.activity.contentView2,
                    true
                )
            }
            // Give the faded views their full opacity back
            for (view in this.viewsToFadeDuringAnimation) {
                // Layer type 0 is View.LAYER_TYPE_NONE, which drops any layer set on the view.
                view.setLayerType(0, null)
                view.alpha = 1f
            }
            // Color 0 is fully transparent, which clears the dim color behind the sheet.
            sheetLayout.setBackgroundColor(0)
            // Because the listener removes itself inside the callback, it handles only one
            // dismissal, and the next sheet needs its own instance.
            sheetLayout.removeOnSheetDismissedListener(this)
        }
    }

    /**
     * As the sheet moves toward its peek height, this transformer moves and shrinks the content
     * view toward a target offset and scale. It also fades a set of views and blends a background
     * color from the start color to the end color.
     */
    class BottomSheetSlideListener : ViewTransformer {

        internal var startScale = 0f
        internal var translateX = 0f
        internal var translateY = 0f
        internal var translateView: View
        internal var viewsToHide: List<View>
        internal var backgroundDrawable: ColorDrawable
        internal var evaluator: ArgbEvaluator
        internal var startColor: Int = 0
        internal var endColor: Int = 0

        constructor(
            startScale: Float,
            translateView: View,
            translateToX: Float,
            translateToY: Float,
            viewsToHide: List<View>,
            backgroundDrawable: ColorDrawable,
            evaluator: ArgbEvaluator,
            startColor: Int,
            endColor: Int
        ) {
            this.startScale = startScale
            this.translateX = translateToX
            this.translateY = translateToY
            this.translateView = translateView
            this.viewsToHide = viewsToHide
            this.backgroundDrawable = backgroundDrawable
            this.evaluator = evaluator
            this.startColor = startColor
            this.endColor = endColor
        }

        /**
         * Returns how strongly the content behind the sheet is dimmed for the current translation.
         */
        override fun getDimAlpha(
            top: Float,
            bottomMax: Float,
            bottomPeek: Float,
            sheetLayout: BottomSheetLayout,
            childSheet: View
        ): Float {
            // Dimming stays 0 until top passes bottomPeek. It then grows linearly with the
            // distance past the peek, measured as a fraction of the height above the peek, and
            // reaches 0.7 when top equals the layout height. Example: height 1000, peek 400 and
            // top 700 give 300 / 600 * 0.7 = 0.35.
            return Math.max(top - bottomPeek, 0f) / (sheetLayout.getHeight() - bottomPeek) * 0.7f
        }

        /**
         * Called as the sheet moves; shifts and scales the content view, fades the hidden views and blends the
         * background color.
         */
        override fun transformView(
            top: Float,
            bottomMax: Float,
            bottomPeek: Float,
            sheetLayout: BottomSheetLayout,
            childSheet: View
        ) {
            var scale = 1f
            // Progress is top / bottomPeek, clamped at 1 so positions past the peek keep the final
            // transform. Example: peek 400 and top 200 give 0.5.
            val translateAmount = Math.min(top / bottomPeek, 1f)
            val maxHeight = 1f
            // Linear interpolation from scale 1 at progress 0 to startScale at progress 1. With
            // startScale 0.9 and progress 0.5, the scale is 0.95.
            val interpolatedScale = maxHeight - (maxHeight - startScale) * translateAmount
            // A bottomPeek of 0 can make this NaN or infinite; in that case scale stays 1 instead
            // of being applied to the view.
            if (!java.lang.Float.isNaN(interpolatedScale) && !java.lang.Float.isInfinite(interpolatedScale)) {
                scale = interpolatedScale
            }

            // The offsets grow with progress and reach translateX and translateY at the peek.
            this.translateView.translationX = this.translateX * translateAmount
            this.translateView.translationY = this.translateY * translateAmount
            this.translateView.scaleX = scale
            this.translateView.scaleY = scale

            for (v in this.viewsToHide) {
                // Hidden views fade as 1 - progress and are fully transparent at the peek.
                v.setAlpha(maxHeight - translateAmount)
            }
            // ArgbEvaluator blends the start and end colors channel by channel by progress; the
            // cast is needed because evaluate returns Any.
            this.backgroundDrawable.setColor(
                evaluator.evaluate(
                    translateAmount,
                    startColor,
                    endColor
                ) as Int
            )
        }
    }

    /**
     * When the sheet is HIDDEN, this listener may restore the original background of the
     * activity's content view, which can be null, and then unregisters itself. Other states are
     * ignored.
     */
    class BottomSheetRestoreListener(
        internal var restoreToContentViewOnComplete: Boolean,
        internal val activity: FlipboardActivity,
        internal val originalBackground: Drawable?
    ) : BottomSheetLayout.OnSheetStateChangeListener {
        /**
         * Called when the sheet state changes; once hidden, restores the activity's background and unregisters.
         */
        override fun onSheetStateChanged(state: BottomSheetLayout.State) {
            if (state == BottomSheetLayout.State.HIDDEN) {
                if (this.restoreToContentViewOnComplete) {
                    this.activity.contentView.setBackground(this.originalBackground)
                }
                this.activity.bottomSheet.removeOnSheetStateChangeListener(this)
            }
        }
    }

    /**
     * Listener which is called when the sheet is hidden to switch back in the original background.
     */
    class BottomSheetStateListener(
        internal val activity: FlipboardActivity,
        internal val contentView: View,
        internal val originalBackground: Drawable?
    ) : BottomSheetLayout.OnSheetStateChangeListener {
        override fun onSheetStateChanged(state: BottomSheetLayout.State) {
            // The keyboard is hidden on every state change except EXPANDED, including each
            // repeated non-expanded state.
            if (state != BottomSheetLayout.State.EXPANDED) {
                BottomSheetUtil.hideKeyboard(this.activity)
            }

            if (state == BottomSheetLayout.State.HIDDEN) {
                // Unregistering on HIDDEN ends this listener's work. The background goes back onto
                // the contentView it was given, not onto one looked up from the activity.
                this.activity.bottomSheet.removeOnSheetStateChangeListener(this)
                this.contentView.background = this.originalBackground
            }
        }
    }

    object ReportHelper {

        /**
         * Shows only the turn-off-author success toast on the given activity.
         */
        internal fun reportAuthor(userId: String?, section: Section, activity: FlipboardActivity, reportReason: String) {
            CustomToast.postMessage(activity, activity.getString(StringRes.turn_off_author_success))
        }

        /**
         * The confirm button passes the stored user id, section, activity and reason to
         * reportAuthor.
         */
        class ReportSectionCallback(
            private val userId: String,
            private val section: Section,
            private val activity: FlipboardActivity,
            private val reason: String
        ) : DialogCallback() {
            override fun onPositive(dialog: DialogFragment) {
                reportAuthor(userId, section, activity, reason)
            }
        }

        /**
         * Confirmation dialog for flagging an item. The positive button may hide the item, then
         * posts a FLAGGED_ITEM feedback event, sends the flag request in the background and calls
         * onConfirm. The negative button and cancelling both call onCancel.
         */
        class FlagItemCallback(
            private val hide: Boolean,
            private val item: FeedItem,
            private val section: Section,
            private val reason: String,
            private val onConfirm: View.OnClickListener?,
            private val onCancel: View.OnClickListener?
        ) : DialogCallback() {

            override fun onPositive(dialog: DialogFragment) {
                // The item is hidden locally before the request is sent, so hiding does not depend
                // on the request's result.
                if (this.hide) {
                    FlipboardManager.instance.currentUser.hideItem(item)
                }
                val boardManager = FlipboardManager.instance
                boardManager.currentUser.itemFeedbackEvents
                    .post(User2.ItemFeedback(User2.ItemFeedbackType.FLAGGED_ITEM, item))
                // The item's own report section id is preferred; the section's remoteId is used
                // when it is null.
                var sectionIdToReportWhenFlagged = item.sectionIdToReportWhenFlagged
                if (sectionIdToReportWhenFlagged == null) {
                    sectionIdToReportWhenFlagged = section.remoteId
                }
                val socialId = item.feedItemSocialId
                val flagCommand: Observable<FlipboardBaseResponse>
                // Section covers are flagged by section id and reason only. Other items use the
                // detailed call with the social id, section id and source URL.
                if (item.isSectionCover) {
                    flagCommand = boardManager.flapClient.api
                        .flagItemBySection(sectionIdToReportWhenFlagged, reason)
                } else {
                    // In a community section the reason sent is always reportGroupPost, which
                    // shadows the dialog's reason.
                    val reason = if (section.isCommunity()) "reportGroupPost" else reason
                    flagCommand = boardManager.flapClient.api
                        .flagItemDetailed(socialId, sectionIdToReportWhenFlagged, item.sourceURL, reason)
                }

                // The request runs on the io scheduler. Success and failure are only logged, with
                // EditionChangedEvent as the subscriber.
                flagCommand.subscribeOn(Schedulers.io())
                    .doOnNext { baseResponse -> handleFlagResponse(socialId, baseResponse) }
                    .doOnError { throwable -> handleFlagError(socialId, throwable) }
                    .subscribe(EditionChangedEvent())
                // Called with a null view as soon as the request is started, not when it
                // completes.
                onConfirm?.onClick(null)

            }

            override fun onNegative(dialog: DialogFragment) {
                onCancel?.onClick(null)
            }

            /**
             * Dismissing the dialog is handled the same way as the negative button.
             */
            override fun onCancel(dialog: DialogFragment) {
                onCancel?.onClick(null)
            }

            private fun handleFlagResponse(socialId: String?, baseResponse: FlipboardBaseResponse) {
                // A response whose success is false is logged as a failure on the main logger;
                // nothing is thrown.
                if (baseResponse.success) {
                    if (logger.isEnabled) {
                        logger.i("successfully flagged item $socialId")
                    }
                } else if (DebugLogger.mainLogger.isEnabled) {
                    DebugLogger.mainLogger.w("failed to flag $socialId")
                }
            }

            private fun handleFlagError(socialId: String?, e: Throwable) {
                if (DebugLogger.mainLogger.isEnabled) {
                    DebugLogger.mainLogger.w("failed to flag $socialId")
                }
            }
        }
    }

    class CommentaryDialogCallback(
        private val commentary: Commentary,
        private val section: Section,
        private val item: FeedItem,
        private val view: View,
        private val flagListener: SocialHelper.FlagCommentListener
    ) : DialogCallback() {
        /**
         * The comment is reported, and its toast posted, before the listener hears that it was
         * flagged.
         */
        override fun onPositive(dialog: DialogFragment) {
            reportComment(commentary, section, item, view)
            flagListener.onCommentFlagged()
        }
    }

    /**
     * Handles the result of a share request. On success it records a share usage event and, if the
     * service has a past-tense title, shows that title and marks the item shared. On error it
     * shows the service's share action label.
     */
    class ShareCallback(
        private val item: FeedItem, private val section: Section,
        private val service: ConfigService, private val navFrom: String,
        private val activity: FlipboardActivity
    ) : FlapClient.FlapCallback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            if (logger.isEnabled) {
                logger.i("successfully shared " + item.id)
            }
            // The category is section when the shared item is itself a section, and item
            // otherwise.
            val event = UsageEvents.createItemEvent(
                if (item.isSection)
                    UsageEvent.EventCategory.section
                else
                    UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null
            )
            if (item.isSection) {
                // For section items the section's remote id goes in the method field; that id may
                // be null.
                event.set(UsageEvent.CommonEventData.method, item.section?.remoteid)
            }
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.submit(true)
            // With a null title, neither the message nor setShared runs, so the item is not marked
            // shared.
            val successString = service.pastTenseShareAlertTitle()
            if (successString != null) {
                FlipboardManager.instance.runOnMainOrPost {
                    activity.toaster.showMessage(successString)
                    item.setShared()
                }
            }
        }

        override fun onError(message: String) {
            if (logger.isEnabled) {
                logger.w("failed to share " + item.id + ": " + message)
            }
            CustomToast.postMessage(activity, ActivityCountsText.getShareActionLabel(activity, service))
        }
    }

    /**
     * Listener for promote-to-cover requests.
     */
    class CoverPromoteCallback(
        internal val section: Section, internal val usageEvent: UsageEvent.MethodEventData,
        internal val sourceType: String
    ) :
        FlapClient.FlapCallback<Map<String, Any>> {

        /**
         * Both outcomes log a change_cover edit event; the last argument is 1 on success and 0 on
         * failure.
         */
        override fun onSuccess(result: Map<String, Any>) {
            if (MagazineLog.log.isEnabled) {
                MagazineLog.log.d("item has been successfully promoted to cover: " + result)
            }
            BoardUsageTracker.logEditEvent(
                section,
                UsageEvent.EventDataType.change_cover,
                usageEvent,
                sourceType,
                1
            )
        }

        override fun onError(message: String) {
            if (MagazineLog.log.isEnabled) {
                MagazineLog.log.d("promoting to cover has failed: $message")
            }
            BoardUsageTracker.logEditEvent(
                section,
                UsageEvent.EventDataType.change_cover,
                usageEvent,
                sourceType,
                0
            )
        }
    }

    /**
     * Listener for "Remove from magazine" requests.
     */
    class RemoveFromMagazineCallback(
        internal val section: Section, internal val item: FeedItem,
        private val activity: FlipboardActivity
    ) : FlapClient.FlapCallback<Map<String, Any>> {

        override fun onSuccess(result: Map<String, Any>) {
            if (MagazineLog.log.isEnabled) {
                MagazineLog.log.d("item succesfully removed from magazine: " + result)
            }
            // On success the section's TOC pin flag is set, and an ItemHiddenEvent carrying the
            // item_deleted message is posted inside runOnMain.
            section.setTocPinned(true)
            val boardManager = FlipboardManager.instance
            boardManager.runOnMain {
                boardManager.currentUser.feedEvents
                    .post(User2.ItemHiddenEvent(item, StringRes.item_deleted))
            }
            // Runs outside the runOnMain block, directly in this callback.
            boardManager.currentUser.adjustLocalFlipCount(false)
        }

        override fun onError(message: String) {
            if (MagazineLog.log.isEnabled) {
                MagazineLog.log.d("failure removing item from magazine: " + message)
            }
            flipboardManager.runOnMain {
                // The toaster's duration is set to short before the error message is shown, both
                // inside runOnMain.
                activity.toaster.apply { duration = Toast.LENGTH_SHORT }.showMessage(
                    activity.resources.getString(StringRes.removing_item_from_mag_error)
                )
            }
        }
    }

    class SocialCardDialogCallback(private val activity: FlipboardActivity) : DialogCallback() {
        override fun onPositive(dialog: DialogFragment) {
            ActivityIntents.launch(this.activity, "social_card")
        }
    }

    class RemoveLinkDialogCallback(private val link: FeedSectionLink) : DialogCallback() {

        override fun onPositive(dialog: DialogFragment) {
            // On confirmation, the current user mutes the author of the stored link.
            FlipboardManager.instance.currentUser.muteAuthorFromLink(link)
        }
    }

    /**
     * Maps a selected list row to the listener at the same index. The list needs one listener for
     * each row, or the index lookup throws.
     */
    class ListItemClickListener(private val listeners: ArrayList<DialogInterface.OnClickListener>) : DialogCallback() {
        override fun onItemSelected(dialog: DialogFragment, which: Int) {
            // dialog.dialog is the fragment's Dialog, passed on as the DialogInterface.
            listeners[which].onClick(dialog.dialog, which)
        }
    }

    class SubmitRequestDialogCallback(private val observable: Observable<FlapObjectResult<*>>) : DialogCallback() {
        override fun onPositive(dialog: DialogFragment) {
            // Subscribing happens only when the positive button is pressed, with
            // EditionChangedEvent as the subscriber.
            observable.subscribe(EditionChangedEvent())
        }
    }

    /**
     * When the like-feedback snackbar is dismissed, records an exit usage event with the time
     * spent. The accept target is set only when result holds true.
     */
    class FeedbackSnackbarCallback(private val startTime: Long, private val result: AtomicReference<Boolean?>) :
        Snackbar.Callback() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            super.onDismissed(transientBottomBar, event)
            val usageEvent =
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
            usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
            usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
            usageEvent.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.like_feedback_snackbar)
            // Time spent is wall-clock milliseconds since startTime. Example: a startTime of 1000
            // and a dismissal at 4500 give 3500.
            usageEvent.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
            // Comparing with true treats null and false alike, and neither sets target_id.
            if (result.get() == true) {
                usageEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.accept)
            }
            usageEvent.submit()
        }
    }
}
