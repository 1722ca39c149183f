/*
 * Runs the social actions behind feed cards and comments: liking, sharing to other apps, email or
 * a magazine, opening links, comments and item detail, reporting, muting and blocking. Many entry
 * points take a FlipboardActivity and do one of three things. They show an AlertDialogFragment
 * whose callback continues the action, start a login activity whose result callback re-enters the
 * same flow, or subscribe to a flap client request that posts a toast or snackbar on completion or
 * error. The like and share entries of a commentary item are edited locally through setEntry,
 * which keeps the entry list and its counts in step. The share sheet ranks targets by use counts
 * kept in the manager's preferences, and shareWithActivity raises the count on each pick.
 */
package app.ads2

import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.provider.Browser
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import com.google.android.material.snackbar.Snackbar
import app.community.JoinGroupPrompt
import app.ads2.CommentUtils.ReportHelper.FlagItemCallback
import app.ads2.CommentUtils.ReportHelper.ReportSectionCallback
import app.ads2.CommentUtils.BottomSheetShowListener
import app.ads2.CommentUtils.BottomSheetSlideListener
import app.ads2.CommentUtils.BottomSheetRestoreListener
import app.ads2.CommentUtils.BottomSheetStateListener
import app.ads2.CommentUtils.CommentaryDialogCallback
import app.ads2.CommentUtils.ShareCallback
import app.ads2.CommentUtils.CoverPromoteCallback
import app.ads2.CommentUtils.RemoveFromMagazineCallback
import app.ads2.CommentUtils.SocialCardDialogCallback
import app.ads2.CommentUtils.RemoveLinkDialogCallback
import app.ads2.CommentUtils.ListItemClickListener
import app.ads2.CommentUtils.SubmitRequestDialogCallback
import app.ads2.CommentUtils.FeedbackSnackbarCallback
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogCallback
import flipboard.activities.AccountLoginActivity
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.RecommendedTopicListItem
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.ShareActivity
import flipboard.app.flipping.ScreenshotPool
import flipboard.gui.ActivityCountsText
import flipboard.gui.CustomToast
import flipboard.gui.MagazinePostSheet
import flipboard.gui.board.MagazineActions
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.utils.ConversionHelper
import flipboard.service.Account
import flipboard.service.AdManager
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.LikeItemCallback as LikeCallback
import flipboard.service.Section
import flipboard.service.User2 as UserSession2
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents
import flipboard.util.InviteContributorReceiver
import json.JsonUtil
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import app.res3.ColorRes
import app.res3.ColorRes2
import app.res3.DrawableIds
import app.res3.StringRes
import events.EditionChangedEvent
import rx.BindTransformers as ViewLifecycleObserver
import app.share.ShareHelper
import app.usage.UsageEvents
import app.android.util.BottomSheetUtil
import app.android.util.MessageFormatter
import app.android.util.PendingIntentFlags
import app.android.util.getColorCompat
import app.android.util.getThemeDataValue
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import java.io.File
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.concurrent.atomic.AtomicReference

/**
 * Singleton with three fields: the logger, the manager captured at first use, and the share-target
 * comparator. Every call works on its arguments and on FlipboardManager.instance, and no per-call
 * state is kept between calls.
 */
object SocialHelper {
    /** Whether [account]'s user has an entry of [type] ("like", "share") in this commentary. */
    private fun hasEntry(item: flipboard.model.CommentaryResult.Item, type: String, account: flipboard.service.Account): Boolean {
        // An account with no user id is treated as owning no entry, and a null commentary list
        // also yields false through the elvis below.
        val userId = account.userId ?: return false
        // Matches on both type and userid, so another user's like, or this user's share, never
        // counts as this user's like.
        return item.commentary?.any { it.type == type && it.userid == userId } ?: false
    }

    /**
     * Makes the presence of the account's entry of this type equal to present, and returns true
     * only when something had to change. A request that matches the current state returns false
     * untouched, so repeated calls add no duplicate entry and never double-count. Example: liking
     * an item with likeCount 3 and no like from this user inserts one entry and sets likeCount to
     * 4; a second identical call returns false and leaves 4.
     */
    private fun setEntry(item: flipboard.model.CommentaryResult.Item, type: String, present: Boolean, account: flipboard.service.Account): Boolean {
        if (hasEntry(item, type, account) == present) {
            return false
        }
        // A null list can only reach here with present true, because removal on a null list
        // already returned false above; the list is created so the add has a target.
        if (item.commentary == null) {
            item.commentary = ArrayList()
        }
        val delta: Int
        if (present) {
            // The new entry is built from the account alone and stamped with the current time in
            // seconds (milliseconds divided by 1000).
            val entry = flipboard.model.Commentary()
            entry.type = type
            entry.userid = account.userId
            entry.service = account.service
            entry.authorDisplayName = account.name
            entry.authorUsername = account.screenName
            entry.dateCreated = System.currentTimeMillis() / 1000
            // Inserted at index 0, so the newest entry leads the list.
            item.commentary.add(0, entry)
            delta = 1
        } else {
            // Removes all entries of this type from this user.
            item.commentary.removeAll { it.type == type && it.userid == account.userId }
            delta = -1
        }
        // Only "like" and "share" move a counter; any other type edits the list alone. Counts are
        // clamped at zero, so a count already at 0 stays 0 after a removal instead of becoming -1.
        when (type) {
            "like" -> item.likeCount = maxOf(0, item.likeCount + delta)
            "share" -> item.shareCount = maxOf(0, item.shareCount + delta)
        }
        return true
    }

    /**
     * True when the account has a "like" entry in the item's commentary.
     */
    fun isLiked(item: flipboard.model.CommentaryResult.Item, account: flipboard.service.Account): Boolean = hasEntry(item, "like", account)

    /** Adds or removes [account]'s like; returns true when the commentary changed. */
    fun setLiked(item: flipboard.model.CommentaryResult.Item, liked: Boolean, account: flipboard.service.Account): Boolean = setEntry(item, "like", liked, account)

    /**
     * Adds or removes the account's "share" entry and adjusts shareCount; returns true only when
     * the commentary changed.
     */
    fun setShared(item: flipboard.model.CommentaryResult.Item, shared: Boolean, account: flipboard.service.Account): Boolean = setEntry(item, "share", shared, account)

    /**
     * Receives the outcome of showServiceLoginPrompt. It is called only after the login activity
     * returns RESULT_OK, with loggedIn telling whether an account for the service now exists.
     */
    interface LoginObserver {
        fun onLoginResult(loggedIn: Boolean, service: ConfigService)
    }

    /**
     * Named logger used by setLikeState's callbacks to log like results when it is enabled.
     */
    val logger = DebugLogger.create("SocialHelper")

    /**
     * Manager captured once when this object is first initialised and read by many methods here.
     */
    val manager = FlipboardManager.instance

    /**
     * Toggles the liked state of an item.
     */
    @JvmStatic
    fun toggleLike(contentItem: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) {
        // Like state lives on the primary item, so every read and write of isLiked below goes
        // through primaryItem rather than contentItem.
        val primaryItem: FeedItem = contentItem.primaryItem
        // liked is the requested state, the opposite of the current flag.
        val liked = !primaryItem.isLiked
        // The config service comes from the item's social service name and decides both whether
        // unliking is allowed and which account is required.
        val service = manager.getConfigService(primaryItem.socialServiceName())
        // Offline: the flag is reassigned its unchanged value (!liked equals the current isLiked),
        // the no-network toast is shown and nothing is sent.
        if (!FlipboardManager.instance.syncManager.isConnected()) {
            primaryItem.isLiked = !liked
            CustomToast.postMessage(activity, activity.resources.getString(StringRes.no_network_message))
            return
        } else if (liked || primaryItem.canUnlike(service)) {
            // No account for this service: an unlike just settles the flag on false, while a like
            // asks the user to log in first.
            if (manager.currentUser.findAccount(service.id) == null) {
                if (!liked) {
                    primaryItem.isLiked = false
                    return
                }
                // Login dialog whose callback either starts the login flow or, on dismiss or
                // cancel, puts the flag back to its value before the tap.
                val dialog = AlertDialogFragment()
                dialog.setTitleRes(StringRes.login_required_title)
                dialog.setMessage(ActivityCountsText.getLikeActionPrompt(activity, service))
                dialog.setNegativeButtonRes(StringRes.cancel_button)
                dialog.setPositiveButtonRes(StringRes.ok_button)
                dialog.setCallback(object : DialogCallback() {
                    override fun onConfirm(
                        dialog: DialogFragment,
                    ) {
                        // The "flipboard" service uses its own login entry point and returns
                        // without a result callback, so the like is not resent from here after
                        // that login.
                        if (service.id == "flipboard") {
                            ActivityIntents.startFlipboardLogin(activity, navFrom)
                            return
                        }
                        // Other services go through ServiceLoginActivity; request code 201 and the
                        // result callback resume the like in onLoginForLikeResult.
                        val serviceLogin = Intent(activity, ServiceLoginActivity::class.java)
                        serviceLogin.putExtra("service", service.id)
                        serviceLogin.putExtra("viewSectionAfterSuccess", false)
                        serviceLogin.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                        activity.startActivityForResultWithCallback(serviceLogin, 201) { requestCode, resultCode, data -> onLoginForLikeResult(service, contentItem, liked, activity, section, navFrom, primaryItem, requestCode, resultCode, data) }
                    }

                    // Dismissal restores the flag to its pre-tap value.
                    override fun onDismiss(dialog: DialogFragment) {
                        primaryItem.isLiked = !liked
                    }

                    // Cancelling likewise restores the pre-tap value.
                    override fun onCancel(dialog: DialogFragment) {
                        primaryItem.isLiked = !liked
                    }
                })
                // Returns right after showing the dialog: in this branch the like is sent only
                // from the login result callback.
                dialog.show(activity.supportFragmentManager, "login")
                return
            }
            // An account exists, so the change is sent at once.
            setLikeState(service, contentItem, liked, activity, section, navFrom)
            return
        } else {
            // This service cannot unlike: the user is told so, with the service name filled into
            // the message.
            val dialog2 = AlertDialogFragment()
            dialog2.setTitleRes(StringRes.unlike_not_supported_title)
            dialog2.setMessage(
                MessageFormatter.format(
                    activity.getString(StringRes.unlike_not_supported_message),
                    service.name,
                ),
            )
            dialog2.setPositiveButtonRes(StringRes.ok_button)
            dialog2.show(activity.supportFragmentManager, "error_like")
            // Forced back to true because the item stays liked on the service.
            primaryItem.isLiked = true
            return
        }
    }

    /**
     * Resumes a like after service login. RESULT_OK sends it through setLikeState; any other
     * result, such as a cancelled login, restores the flag to its pre-tap value. The request code
     * and data are not read.
     */
    private fun onLoginForLikeResult(
        service: ConfigService,
        contentItem: FeedItem,
        liked: Boolean,
        activity: FlipboardActivity,
        section: Section,
        navFrom: String,
        primaryItem: FeedItem,
        ignoredRequestCode: Int,
        resultCode: Int,
        ignoredData: Intent?,
    ) {
        if (resultCode == Activity.RESULT_OK) {
            setLikeState(service, contentItem, liked, activity, section, navFrom)
        } else {
            primaryItem.isLiked = !liked
        }
    }

    /**
     * Likes or unlikes itemForLikes through the flap client after three gates: a pending account
     * must log in first, a community section requires membership, and the item needs a social
     * activity id. A new like may also offer to follow the author.
     */
    @JvmStatic
    fun likeItemFromView(
        flipboardActivity: FlipboardActivity,
        section: Section,
        contentItem: FeedItem,
        itemForLikes: FeedItem,
        navFrom: String,
        itemView: View,
        issueToastOnLike: Boolean = false,
        overrideFilter: UsageEvent.Filter? = null,
    ) {
        // Pending account: log in first and rerun this method on success. The rerun passes only
        // the required arguments, so issueToastOnLike and overrideFilter fall back to their
        // defaults.
        if (SignInHelper.hasPendingAccount()) {
            AccountLoginActivity.startForResult(flipboardActivity, navFrom, RecommendedTopicListItem(null)) { loginResult ->
                if (loginResult.isSuccessful()) {
                    likeItemFromView(flipboardActivity, section, contentItem, itemForLikes, navFrom, itemView)
                }
            }
            return
        }
        // Non-members of a community section are shown the join prompt instead, and nothing is
        // liked.
        if (section.isCommunity() && !section.meta.isMember) {
            JoinGroupPrompt.showJoinPrompt(flipboardActivity, section, navFrom)
            return
        }
        val socialActivityId = itemForLikes.flipboardSocialActivityId
        // The server call needs this id. Without it the problem is reported with the section id
        // and the item as JSON, and nothing changes.
        if (socialActivityId == null) {
            CrashReporter.report(
                IllegalStateException("Cannot like/unlike an item without oid"),
                "section: " + section.remoteId + ", item: " + JsonUtil.toJson(itemForLikes),
            )
            return
        }

        // liked is the requested state, the opposite of the item's current flag.
        val liked = !itemForLikes.isLiked
        // Only a new like, never an unlike, may offer to follow the author.
        if (liked) {
            messageAuthor(flipboardActivity, contentItem, itemView)
        }

        // The request is fire-and-forget; a failure only posts a toast through onLikeFailed.
        FlipboardManager.instance.flapClient.likeItem(contentItem, itemForLikes, section, socialActivityId, liked, navFrom, issueToastOnLike, overrideFilter)
            .doOnError { e -> onLikeFailed(flipboardActivity, liked, e) }
            .subscribe(EditionChangedEvent())

        // The flag is read after the request was started; the ad like metric is logged only when
        // the flag reads liked at this point and the ad carries a like metric value.
        if (itemForLikes.isLiked) {
            val ad = contentItem.flintAd
            val adMetricValues = contentItem.metricValues
            if (ad != null && adMetricValues != null && adMetricValues.like != null) {
                AdManager.logBasicAdMetric(adMetricValues.like, ad, true, false)
            }
        }
    }

    /**
     * Shows a toast with the "flipboard" service's like action label for the requested state; the
     * error itself is not shown.
     */
    private fun onLikeFailed(activity: FlipboardActivity, liked: Boolean, e: Throwable) {
        CustomToast.postMessage(
            activity,
            ActivityCountsText.getLikeActionLabel(activity, FlipboardManager.instance.getConfigService("flipboard"), liked),
        )
    }

    /**
     * After a like, offers to follow the item's author when the author section can be followed and
     * is not followed yet. A setting chooses between a snackbar built here and the tip from
     * UserCommsManager.
     */
    @SuppressLint("ShowToast", "WrongConstant")
    private fun messageAuthor(activity: FlipboardActivity, origItem: FeedItem, sender: View) {
        // Falls back to the primary item's author link when the wrapping item has none; with
        // neither link nothing is shown.
        val sectionLink = origItem.authorSectionLink ?: origItem.primaryItem.authorSectionLink
        if (sectionLink != null) {
            // Get the section for this author. If we don't already follow it, offer to follow them.
            val user = FlipboardManager.instance.currentUser
            val section = user.getSectionById(sectionLink.remoteid)
            if (section.canFollow(user) && !section.isFollowing()) {
                try {
                    // With disableUserCommsApi set, a local snackbar with a follow action is shown
                    // and its display is logged as a usage event.
                    if (AppSettings.getSettings().disableUserCommsApi) {
                        // Shared by the snackbar action and FeedbackSnackbarCallback: the action
                        // sets it to true, and the callback receives it together with the time the
                        // snackbar was shown.
                        val actionTaken = AtomicReference<Boolean?>(false)
                        val snackbarShownMillis = System.currentTimeMillis()
                        // The duration argument is in milliseconds, so the snackbar stays for 4.5
                        // seconds unless dismissed.
                        val snackbar = Snackbar
                            .make(
                                sender,
                                activity.getString(StringRes.liked_author_snackbar_format, sectionLink.authorDisplayName),
                                4500,
                            )
                            .setAction(activity.getString(StringRes.follow_author_action)) { v -> onAuthorSnackbarAction(user, section, activity, sectionLink, actionTaken, v) }
                        snackbar.addCallback(FeedbackSnackbarCallback(snackbarShownMillis, actionTaken))
                        snackbar.show()

                        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm).apply {
                            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                            set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                            set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.like_feedback_snackbar)
                            submit()
                        }
                    } else {
                        UserCommsManager.showLikeFeedbackTip(activity, sender, sectionLink)
                    }
                } catch (e: IllegalArgumentException) {
                    // Snackbar.make throws IllegalArgumentException when it finds no suitable
                    // parent for the view; the report records whether the activity was resumed at
                    // that moment.
                    CrashReporter.report(e, "activity active: " + activity.isResumed)
                }
            }
        }
    }

    /**
     * Posts the url with a caption into the given magazine.
     */
    @JvmStatic
    fun shareMagazine(
        activity: FlipboardActivity,
        magazine: Magazine,
        url: String,
        caption: String,
    ) {
        // Posts the url with the caption to the magazine's service, targeting only this magazine.
        val observable = FlipboardManager.instance.flapClient.api.composeSocialPost(caption, magazine.service, url, magazine.remoteid, listOf(magazine.magazineTarget), null)
        // Order matters. The call runs on IO, a false success flag becomes an error in
        // checkSuccess, and the stream is tied to the activity's lifecycle and observed on the
        // main thread. A delayed progress dialog then wraps it. On success the toast and flip
        // count update run, then completion sets RESULT_OK and finishes the activity; errors show
        // an offline or generic message.
        observable.subscribeOnIo()
            .map { checkSuccess(it) }
            .bindTo(activity)
            .observeOnMainThread()
            .compose(
                activity.newProgressBuilder()
                    .setMessage(StringRes.posting_progress_message)
                    .setDelayed(true)
                    .build(),
            )
            .doOnNext { response -> onMagazineUpdated(activity, magazine, response) }
            .doOnComplete { onFinishWithResult(activity) }
            .doOnError { e -> showGenericError(activity, e) }
            .subscribe(EditionChangedEvent())
    }

    /**
     * Turns a response whose success flag is false into an error, so doOnError rather than
     * doOnNext handles it.
     */
    private fun checkSuccess(result: FlapObjectResult<String>) =
        if (!result.success) {
            throw RuntimeException("Flap returned false")
        } else {
            result
        }

    /**
     * Confirms with the magazine title and raises the user's local flip count; the response body
     * is not used.
     */
    private fun onMagazineUpdated(activity: FlipboardActivity, magazine: Magazine, response: FlapObjectResult<String>) {
        activity.toaster.showAlert(MessageFormatter.format(activity.getString(StringRes.flipped_into_magazine_format), magazine.title))
        FlipboardManager.instance.currentUser.adjustLocalFlipCount(true)
    }

    /**
     * The message depends on connectivity at the moment of the error, not on the error itself.
     */
    private fun showGenericError(activity: FlipboardActivity, e: Throwable) {
        val id =
            if (!FlipboardManager.instance.syncManager.isConnected()) {
                StringRes.flip_error_offline
            } else {
                StringRes.flip_error_generic
            }
        activity.toaster.showMessage(activity.getString(id))
    }

    /**
     * Ends the calling activity with RESULT_OK, so the screen that launched it can see that the
     * post succeeded.
     */
    private fun onFinishWithResult(activity: FlipboardActivity) {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    /**
     * Builds an HTML invite email for a magazine and opens the email chooser. A pending broadcast
     * for InviteContributorReceiver is passed as the chooser's IntentSender, which Android sends
     * when a target is chosen.
     */
    @JvmStatic
    fun shareInviteContributor(
        callingActivity: FlipboardActivity,
        authorDisplayName: String,
        title: String,
        inviteLink: String,
        magazineLink: String,
        uri: Uri?,
        remoteId: String,
        referringPartnerId: String?,
        navFrom: String,
    ) {
        val subject = MessageFormatter.format(callingActivity.getString(StringRes.invite_contributor_email_subject), authorDisplayName, title)
        // The body is the filled invite text, three line breaks, then the footer. inviteLink and
        // magazineLink are each passed twice in a row to the format.
        val messageBody =
            MessageFormatter.format(
                "%s<BR/><BR/><BR/>%s",
                MessageFormatter.format(
                    callingActivity.getString(StringRes.invite_contributor_email_body),
                    authorDisplayName,
                    title,
                    inviteLink,
                    inviteLink,
                    magazineLink,
                    magazineLink,
                ),
                MessageFormatter.format(callingActivity.getString(StringRes.invite_contributor_email_footer), "https://link.newsapp.example/now"),
            )

        // The tap is logged before the chooser opens, so it counts even when the user picks
        // nothing.
        MagazineActions.logEmailShare(UsageEvent.EventAction.tap_invite_contributor, remoteId, referringPartnerId, inviteLink, navFrom)
        // Request code 0 with FLAG_UPDATE_CURRENT means a later invite reuses the same pending
        // intent and replaces its extras with that call's values.
        val pendingIntent =
            PendingIntent.getBroadcast(
                callingActivity,
                0,
                InviteContributorReceiver.createIntent(callingActivity, remoteId, referringPartnerId, inviteLink, navFrom),
                PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT, false),
            )
        shareByEmail(callingActivity, subject, messageBody, uri, pendingIntent.intentSender)
    }

    /**
     * Flags the comment with the server and mutes its author locally right away, without waiting
     * for the flag response; the request is bound to the view's lifecycle.
     */
    fun reportComment(comment: Commentary, section: Section, item: FeedItem, view: View) {
        val id = comment.id
        val userId = comment.userid
        FlipboardManager.instance.flapClient.flagComment(section, item, id, userId, "reportComment")
            .subscribeOn(Schedulers.io())
            .compose(ViewLifecycleObserver.forView(view))
            .subscribe(EditionChangedEvent())
        muteCommentAuthor(comment)
    }

    /**
     * Writes the bitmap as a JPEG cache file named after the current time in milliseconds and
     * returns a FileProvider content uri for it. Returns null when there is no bitmap or no file
     * could be created.
     */
    private fun saveShareImage(callingActivity: FlipboardActivity, bitmap: Bitmap?): Uri? {
        if (bitmap == null) {
            return null
        }
        val file: File? =
            BottomSheetUtil.createCacheFile(callingActivity, "share_images", "" + System.currentTimeMillis() + ".jpg")
        if (file != null) {
            // Wide images are scaled to 600 pixels wide, keeping the aspect ratio: a 1200 by 800
            // bitmap becomes 600 by 400 (800 * 600 / 1200). Integer division drops any fraction.
            if (bitmap.width > 600) {
                val scaleWidth = 600
                val scaleHeight = bitmap.height * 600 / bitmap.width
                val resizedBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true)

                // save the bitmap in a jpg
                ShareUtils.saveBitmapAsJpeg(resizedBitmap, file)
                // Only the scaled copy is recycled; the caller's bitmap is left untouched.
                resizedBitmap.recycle()
            } else {
                ShareUtils.saveBitmapAsJpeg(bitmap, file)
            }

            // The authority comes from a string resource; FileProvider throws
            // IllegalArgumentException if it does not match a declared provider that covers the
            // file's directory.
            return FileProvider.getUriForFile(
                callingActivity,
                callingActivity.resources.getString(StringRes.file_provider_authority),
                file,
            )
        }
        return null
    }

    /**
     * Shares the item through the feed fetcher when a share option is chosen.
     */
    private fun onShareChooserClicked(section: Section, item: FeedItem, observer: ShareCallback, dialogInterface: DialogInterface?, i: Int) {
        val user = FlipboardManager.instance.currentUser
        // The dialog and index are not used, so the same share runs for whichever option was
        // tapped.
        manager.feedFetcher.shareItem(user, section, item, observer)
    }

    /**
     * The card's flip action. It logs the tap, then takes one of four paths: the isBoxer share,
     * login for a pending account, the animated share sheet, or ShareActivity with the item's
     * source URL.
     */
    @JvmStatic
    @JvmOverloads
    fun handleCardAction(
        activity: FlipboardActivity,
        contentView: View?,
        section: Section?,
        rootItem: FeedItem,
        navFrom: String,
        referringTopic: String?,
        previewImageView: View? = null,
        colorOverride: Int = 0,
        renderOverFullWidth: Boolean = false,
        logTapEvent: Boolean = true,
        sectionFilter: UsageEvent.Filter? = null,
    ) {
        // logTapEvent is false on the rerun after login, so a single tap is logged once.
        if (logTapEvent) {
            UsageEvents.magazineTapFlip(section?.feedType, navFrom).submit()
        }

        // In isBoxer mode the item is shared through FlipboardOpener, and every other check is
        // skipped.
        if (FlipboardManager.instance.isBoxer) {
            FlipboardOpener.shareItem(activity, rootItem, contentView, previewImageView, navFrom, "briefing_plus_flip")
        } else if (SignInHelper.hasPendingAccount()) {
            // After a successful login this reruns with the same item but with defaults for the
            // preview view, color, width and filter arguments.
            AccountLoginActivity.startForResult(activity, navFrom, RecommendedTopicListItem(referringTopic)) { loginResult ->
                if (loginResult.isSuccessful()) {
                    handleCardAction(
                        activity,
                        contentView,
                        section,
                        rootItem,
                        navFrom,
                        referringTopic,
                        logTapEvent = false,
                    )
                }
            }
        } else {
            // The animated sheet needs the content view's parent as a View; a null contentView or
            // a parent that is not a View falls through to the ShareActivity path.
            val parent = contentView?.parent
            val invertActionBarContainer = parent as? View
            if (activity.isBottomSheetEnabled && invertActionBarContainer != null) {
                // 0 means no override and selects the card share background; the chosen id is
                // resolved through getThemeDataValue.
                val colorId = if (colorOverride == 0) ColorRes.card_share_background else colorOverride
                // contentView!! holds here because a non-null parent implies a non-null
                // contentView.
                animateToShareSheet(
                    activity,
                    contentView!!,
                    section,
                    rootItem,
                    navFrom,
                    previewImageView ?: invertActionBarContainer,
                    getThemeDataValue(activity, colorId),
                    renderOverFullWidth,
                    sectionFilter,
                )
            } else {
                val sourceURL = rootItem.primaryItem.sourceURL
                // Without a source URL nothing is shown.
                if (sourceURL != null) {
                    openShareActivity(activity, sourceURL, section, navFrom)
                }
            }
        }
    }

    /**
     * Shows the share sheet for the item.
     */
    @JvmStatic
    fun shareItemSheet(
        activity: FlipboardActivity?,
        item: FeedItem?,
        section: Section?,
        navFrom: String,
        dialogTitle: Int = StringRes.share_sheet_title,
        excludeCurrentTab: Boolean = true,
        listener: IntentPickerSheetView.OnIntentPickedListener? = null,
        skipCompose: Boolean = false,
    ) {
        // Same as showShareSheet with no usage filter.
        showShareSheet(activity, item, section, navFrom, null, dialogTitle, excludeCurrentTab, listener, skipCompose)
    }

    /**
     * Opens the bottom-sheet app picker for sharing item as plain text. It logs a tap_share event,
     * hides the listed packages and adds an entry for the "flipboard" account that opens
     * ShareActivity. Targets are sorted by past use, and the content behind the sheet can be
     * dimmed until the sheet state changes.
     */
    fun showShareSheet(
        activity: FlipboardActivity?,
        item: FeedItem?,
        section: Section?,
        navFrom: String,
        usageFilter: UsageEvent.Filter? = null,
        dialogTitle: Int = StringRes.share_sheet_title,
        excludeCurrentTab: Boolean = true,
        listener: IntentPickerSheetView.OnIntentPickedListener? = null,
        skipCompose: Boolean = false,
    ) {
        // Does nothing for a missing or non-resumed activity, so no sheet is attached to a screen
        // in the background.
        if (activity == null || !activity.isResumed) {
            return
        }
        // A null item is reported and dropped.
        if (item == null) {
            CrashReporter.report(IllegalArgumentException("Item is null when trying to share using intent"))
            return
        } else {
            // Sections and items are logged under different event categories.
            val eventCategory = if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item
            val usage = UsageEvents.createItemEvent(eventCategory, UsageEvent.EventAction.tap_share, section, item, null)
            usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usage.set(UsageEvent.CommonEventData.filter, usageFilter)
            usage.submit()

            // hide the app's own packages and the bluetooth/nfc targets
            val packagesToHide = ArrayList(
                Arrays.asList(
                    "flipboard.app",
                    "flipboard.internal",
                    "flipboard.app.debug",
                    "flipboard.cn",
                    "flipboard.cn.internal",
                    "flipboard.cn.internal.debug",
                    "com.android.bluetooth",
                    "com.android.nfc",
                ),
            )
            // Extra entries shown beside the installed apps: one per connected service whose id is
            // "flipboard". Each is tagged with that service's account, so getUsageKey counts its
            // use under the account's user id.
            val mixins = ArrayList<IntentPickerSheetView.ActivityInfo>(manager.connectedServices().size)
            // the reader's Flipboard account flips the item: the app's own flip screen, which the package filter hides from the apps listed
            manager.connectedServices().filter { it.id == "flipboard" }.forEach { service ->
                mixins.add(IntentPickerSheetView.ActivityInfo(null, service.displayName(), android.content.ComponentName(activity, ShareActivity::class.java), manager.user.getAccount(service.id)))
            }
            // Plain-text ACTION_SEND, used both to list targets and as the base for the picked
            // target's intent. FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the target activity
            // from the task when the task is reset.
            val intent =
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                }
            // Picking any target, mixins included, goes to shareWithActivity; the filter drops
            // targets whose package is on the hide list.
            val listAdapter =
                IntentPickerSheetView(
                    activity,
                    intent,
                    dialogTitle,
                    IntentPickerSheetView.OnIntentPickedListener { activityInfo ->
                        shareWithActivity(item, section, intent, activity, navFrom, skipCompose, usageFilter, listener, activityInfo)
                    },
                ).apply {
                    setFilter { activityInfo ->
                        isNotHiddenPackage(packagesToHide, activityInfo)
                    }
                }
            listAdapter.setMixins(mixins)

            // Most-used targets first; see activityComparator.
            listAdapter.setSortMethod(activityComparator)
            // Tablets let the sheet wrap its content; phones stretch it to the full width.
            val dialogWidth =
                if (FlipboardManager.instance.isTabletDevice) {
                    FrameLayout.LayoutParams.WRAP_CONTENT
                } else {
                    FrameLayout.LayoutParams.MATCH_PARENT
                }
            listAdapter.setLayoutParams(FrameLayout.LayoutParams(dialogWidth, FrameLayout.LayoutParams.WRAP_CONTENT))
            // The sheet first peeks at half of the bottom sheet's current height.
            activity.bottomSheet.peekSheetTranslation = (activity.bottomSheet.height / 2).toFloat()
            activity.bottomSheet.showWithSheetView(listAdapter)
            // Saved before dimming, so BottomSheetRestoreListener can put the background back.
            val originalBackground = activity.contentView.background
            // Dimming is optional; the restore listener receives the same flag.
            if (excludeCurrentTab) {
                val dimColorId: Int = getThemeDataValue(activity, ColorRes.sheet_dim_color)
                activity.contentView.background = ColorDrawable(dimColorId)
            }
            activity.bottomSheet.addOnSheetStateChangeListener(BottomSheetRestoreListener(excludeCurrentTab, activity, originalBackground))
        }
    }

    /**
     * True when the target's package is not on the hide list; the match is exact, so a package
     * that merely shares a prefix is still shown.
     */
    private fun isNotHiddenPackage(packagesToHide: ArrayList<String>, activityInfo: IntentPickerSheetView.ActivityInfo): Boolean {
        val packageName = activityInfo.componentName.packageName
        return !packagesToHide.contains(packageName)
    }

    /**
     * Orders share targets by how often each was picked, using the times_used_ keys that
     * incrementTimesUsed writes. If neither target has been used, their labels decide
     * alphabetically. Otherwise the larger count comes first, and equal non-zero counts return 1.
     * Example: counts 5 and 2 give -1, putting the first target ahead.
     */
    private val activityComparator =
        Comparator<IntentPickerSheetView.ActivityInfo> { first, second ->
            val pref = FlipboardManager.instance.prefs
            val firstUsage = pref.getInt(getUsageKey(first), 0).toLong()
            val secondUsage = pref.getInt(getUsageKey(second), 0).toLong()
            if (firstUsage <= 0 && secondUsage <= 0) {
                // sort alphabetically if no usage
                first.label.compareTo(second.label)
            } else if (firstUsage > secondUsage) -1 else 1
        }

    /**
     * Shows the magazine post sheet while sender moves toward the top third of the screen as the
     * sheet slides. invertActionBarContainer is tinted from its current color toward one blended
     * from the item image. Listeners registered here receive what they need to restore the
     * sender's background and the siblings when the sheet changes state or is dismissed.
     */
    private fun animateToShareSheet(
        activity: FlipboardActivity,
        sender: View,
        section: Section?,
        item: FeedItem,
        navIdentifier: String,
        invertActionBarContainer: View,
        backgroundColor: Int,
        renderOverFullWidth: Boolean,
        usageFilter: UsageEvent.Filter?,
    ) {
        // Without a source URL the item cannot be flipped, so only a generic error is shown.
        if (item.sourceURL != null) {
            val shareSheet = MagazinePostSheet(
                activity,
                section,
                item,
                null,
                navIdentifier,
                { collapseSheet(activity) },
                renderOverFullWidth,
                usageFilter,
            )
            // Collapse comes from the sheet's dismiss lambda and expand from its listener; both
            // act on the activity's bottom sheet.
            shareSheet.setListener { expandSheet(activity) }

            // The original background is kept for BottomSheetStateListener to restore.
            val originalBackground = sender.background
            sender.background = ColorDrawable(backgroundColor)
            activity.bottomSheet.addOnSheetStateChangeListener(BottomSheetStateListener(activity, sender, originalBackground))
            val borderPadding = activity.resources.getDimension(DrawableIds.share_sheet_padding)
            // Target box: the top third of the content view, minus padding on each side. Example:
            // height 1800, width 1080 and padding 24 give a 552 by 1032 box.
            val targetHeight = activity.contentView.height / 3 - borderPadding * 2
            val targetWidth = activity.contentView.width - borderPadding * 2
            // Fits the sender into the box along whichever side overflows more, and never enlarges
            // it. Example: a 1080 by 300 sender against 1032 by 552 gives 1080/1032 ≈ 1.05, which
            // beats 300/552 ≈ 0.54, so width decides and scale is 1032/1080 ≈ 0.96.
            val scale =
                if (sender.width / targetWidth > sender.height / targetHeight) {
                    if (sender.width < targetWidth) 1f else targetWidth / sender.width
                } else {
                    if (sender.height < targetHeight) 1f else targetHeight / sender.height
                }
            // The sender's center in content-view coordinates, where the animation starts.
            val startingOffsets = BottomSheetUtil.getOffsetInAncestor(sender, activity.contentView, null)
            val startingCenterX = startingOffsets[0] + sender.width / 2f
            val startingCenterY = startingOffsets[1] + sender.height / 2f

            // move share button to center sheet
            val endCenterY = targetHeight / 2f + borderPadding
            val endCenterX = targetWidth / 2f + borderPadding
            // dX and dY run from the sender's center to the box center; for the box above, the end
            // center is (540, 300).
            val dX = endCenterX - startingCenterX
            val dY = endCenterY - startingCenterY

            // Views outside the sender's branch of the content view are collected, and clipping is
            // turned off from the sender up to the content view so the moving sender can draw
            // outside its parents. When the sender is the content view itself there are no
            // siblings.
            val siblings =
                if (activity.contentView != sender) {
                    val invertAllViewsInActionBarContainer = BottomSheetUtil.viewsNotContainingView(sender, activity.contentView)
                    BottomSheetUtil.setClipChildrenUpTo(
                        sender,
                        activity.contentView,
                        false,
                    )
                    invertAllViewsInActionBarContainer
                } else {
                    mutableListOf<View>()
                }
            // Hardware layers for the siblings while they are animated.
            siblings.forEach { it.setLayerType(View.LAYER_TYPE_HARDWARE, null) }
            // The post sheet opens without a peek offset.
            activity.bottomSheet.peekSheetTranslation = 0f

            // On dismiss, BottomSheetShowListener receives the sender and siblings to undo the
            // changes above.
            activity.bottomSheet.addOnSheetDismissedListener(BottomSheetShowListener(activity, sender, siblings))

            // update background to see animation
            val targetColorFrom = (invertActionBarContainer.background as? ColorDrawable)?.color ?: 0
            val imageColor = item.availableImage?.dominantColors?.getOrNull(0)
            // End color: the image's first dominant color blended with the share tint, or the
            // plain share background color when the image has none.
            val targetColorTo =
                imageColor
                    ?.let { BottomSheetUtil.blendColors(getColorCompat(activity, ColorRes2.share_tint_color), it) }
                    ?: getColorCompat(activity, ColorRes2.share_background_color)

            // A fresh drawable is set on the container, so the slide listener can recolor it in
            // place.
            val targetBackground = ColorDrawable(targetColorFrom)
            invertActionBarContainer.background = targetBackground

            // Receives the scale, offsets, siblings, drawable, evaluator and both colors; it is
            // attached as the sheet's listener when the sheet is shown below.
            val animationListener =
                BottomSheetSlideListener(
                    scale,
                    sender,
                    dX,
                    dY,
                    siblings,
                    targetBackground,
                    ArgbEvaluator(),
                    targetColorFrom,
                    targetColorTo,
                )

            activity.bottomSheet.showWithSheetView(shareSheet.rootView, animationListener)
        } else {
            activity.toaster.showMessage(activity.getString(StringRes.flip_error_generic))
        }
    }

    private fun collapseSheet(act: FlipboardActivity) {
        act.bottomSheet.dismissSheet()
    }

    private fun expandSheet(act: FlipboardActivity) {
        act.bottomSheet.expandSheet()
    }

    /** The flip button's action (a feed item's, the detail's flip item): flips [item] into a magazine, from [view]; [title] is its source's name. */
    fun viewAuthor(activity: FlipboardActivity, view: View, section: Section, item: FeedItem, navFrom: String, title: String?) =
        handleCardAction(activity, view, section, item, navFrom, title)

    /** Opens the section of [item]'s author, or of its topic when it has no author. */
    fun showAuthorMenu(activity: FlipboardActivity, view: View?, section: Section?, item: FeedItem, navFrom: String, title: String?) {
        // Nothing happens when the item has neither an author link nor a topic link.
        val link = item.authorSectionLink ?: item.topicSectionLink ?: return
        SectionLauncher.fromSectionLinkWithAd(link, null, section).launch(activity, navFrom)
    }

    /** Shows the action sheet of [item]: share and less-like-this. */
    fun showItemMenu(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String) =
        flipboard.gui.section.FeedItemLessLikeThisOptions.showItemActions(activity, item, section, true, true, navFrom)

    /**
     * Opens the item's first URL, or its source URL when it has no URL list; a null item or a null
     * source URL does nothing. Items from a service where the user's account has cookies open in
     * the in-app detail view; all others use an external intent.
     */
    fun openLink(activity: FlipboardActivity, item: FeedItem?) {
        if (item == null || item.sourceURL == null) return
        val itemUrl = item.urls?.firstOrNull() ?: item.sourceURL
        if (item.contentService != null) {
            val accountForItem = manager.currentUser.findAccount(item.contentService)
            if (accountForItem != null && accountForItem.cookies != null) {
                ShareUtils.openDetailUrl(activity, itemUrl, item.sectionID)
                return
            }
        }
        val intent: Intent
        val uri = Uri.parse(itemUrl)
        val host = uri.host
        // URLs on hosts ending in "newsapp.example" are sent to a browser app through a main
        // selector intent; other URLs use a plain VIEW intent that any handler can take.
        val isFlipboardUrl = host != null && host.endsWith("newsapp.example")
        if (isFlipboardUrl) {
            intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
        } else {
            intent = Intent(Intent.ACTION_VIEW)
        }
        intent.setData(uri)
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, "flipboard") // let the receiving app know which app is calling it
        // Asks the browser to open a new tab instead of reusing an existing one.
        intent.putExtra(Browser.EXTRA_CREATE_NEW_TAB, true)
        activity.startActivity(intent)
    }

    @JvmStatic
    @JvmOverloads
    fun openComments(
        item: FeedItem,
        section: Section,
        activity: Activity,
        socialCardNavFrom: String,
        isEditorial: Boolean,
        overrideFilter: UsageEvent.Filter? = null,
    ) {
        activity.startActivity(
            CommentsActivity.newIntentWithFilter(
                activity,
                section,
                item,
                socialCardNavFrom,
                isEditorial,
                overrideFilter,
            ),
        )
        // Disables the transition, so the comments screen appears without animation.
        activity.overridePendingTransition(0, 0)
    }

    @JvmStatic
    fun openItemDetail(
        item: FeedItem,
        act: FlipboardActivity,
        from: String,
    ) {
        // Items with a detail section link open that section; the others are wrapped in a new
        // Section built from the item.
        val primaryItem = item.primaryItem
        val detailSectionLink = primaryItem.detailSectionLink
        if (detailSectionLink == null) {
            // this is a status
            if (primaryItem.isStatus) {
                val firstItem =
                    item.items?.firstOrNull {
                        it.referredByItems == null
                    }
                if (firstItem != null) {
                    firstItem.referredByItems = listOf(primaryItem)
                }
            }
            val section: Section = Section(item, primaryItem)
            SectionLauncher.fromSection(section).launch(act, from)
        } else {
            SectionLauncher.fromSectionLink(detailSectionLink).launch(act, from)
        }
    }

    @JvmStatic
    fun openShareActivity(activity: FlipboardActivity, url: String, section: Section?, navFrom: String) {
        // Passes the URL as EXTRA_TEXT, the section id when there is a section, and the navigation
        // source.
        val intent = Intent(activity, ShareActivity::class.java)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        if (section != null) {
            intent.putExtra("extra_section_id", section.remoteId)
        }
        intent.putExtra("flipboard.extra.navigating.from", navFrom)
        activity.startActivity(intent)
    }

    /**
     * Offers the share options of the item's service, sharing right away when there is only one.
     */
    fun showShareButtons(act: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) {
        // Resolves the service of the item as given; shareWithService passes the primary item
        // here.
        val service = manager.getConfigService(item.service)

        // Build the options list
        val shareOptions = ArrayList<String>()
        // Kept parallel to shareOptions: the listener at index i runs for option i.
        val shareActions = ArrayList<DialogInterface.OnClickListener>()

        // One callback shared by every option.
        val observer = ShareCallback(item, section, service, navFrom, act)

        // share $service
        val primaryShareButtonTitle = service.primaryShareButtonTitle()
        // A service with no primary share title adds no option.
        if (primaryShareButtonTitle != null) {
            shareOptions.add(primaryShareButtonTitle)
            shareActions.add(DialogInterface.OnClickListener { dialogInterface, which -> onShareChooserClicked(section, item, observer, dialogInterface, which) })
        }

        // Now that we have all the options, show the dialog.
        if (shareActions.size == 1) {
            // share immediately because there are no other options
            shareActions[0].onClick(null, 0)
        } else if (shareOptions.size > 1) {
            // Reached only with more than one option; with no options nothing happens at all.
            val chooserDialog = AlertDialogFragment()
            chooserDialog.setItems(shareOptions.toTypedArray<CharSequence>())
            chooserDialog.setCallback(
                ListItemClickListener(shareActions),
            )
            chooserDialog.show(act.supportFragmentManager, "choose")
        }
    }

    /**
     * Shows the share options of the item's service, asking the user to log in to that service first if needed.
     */
    @JvmStatic
    fun shareWithService(activity: FlipboardActivity?, section: Section, feedItem: FeedItem, navFrom: String) {
        // This check runs before the null check, so activity must be non-null when offline or the
        // !! throws.
        if (!FlipboardManager.instance.syncManager.isConnected()) {
            CustomToast.postMessage(activity!!, activity.resources.getString(StringRes.no_network_message))
            return
        }
        // Nothing happens for a null or non-resumed activity.
        if (activity != null && activity.isResumed) {
            // From here on only the primary item is used, including what showShareButtons
            // receives.
            val primaryItem = feedItem.primaryItem
            val service = manager.getConfigService(primaryItem.service)
            // Without an account for the service the user is asked to log in first, and the share
            // options appear only after RESULT_OK.
            if (manager.currentUser.findAccount(service.id) == null) {
                val dialog = AlertDialogFragment()
                dialog.setTitleRes(StringRes.login_required_title)
                dialog.setMessage(ActivityCountsText.getAccountPrompt(activity, service))
                dialog.setNegativeButtonRes(StringRes.cancel_button)
                dialog.setPositiveButtonRes(StringRes.ok_button)
                dialog.setCallback(object : DialogCallback() {
                    override fun onConfirm(dialog: DialogFragment) {
                        val serviceLogin = Intent(activity, ServiceLoginActivity::class.java)
                        serviceLogin.putExtra("service", service.id)
                        serviceLogin.putExtra("viewSectionAfterSuccess", false)
                        serviceLogin.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                        // Request code 201, as in the like flow; onLoginForShareResult ignores it.
                        activity.startActivityForResultWithCallback(serviceLogin, 201) { requestCode, resultCode, data ->
                            onLoginForShareResult(activity, section, primaryItem, navFrom, requestCode, resultCode, data)
                        }
                    }
                })
                dialog.show(activity.supportFragmentManager, "login")
            } else {
                showShareButtons(activity, section, primaryItem, navFrom)
            }
        }
    }

    /**
     * Saves the current flip page as a shareable JPEG and returns its uri, or null when there is
     * no page or saving fails. Pages wider than 600 pixels are scaled down by a uniform matrix: a
     * 1440-wide page gets a factor of 600/1440 ≈ 0.417.
     */
    fun getScreenshotUri(callingActivity: FlipboardActivity): Uri? {
        var imageUri: Uri? = null
        val screenshot = callingActivity.currentFlipPage
        if (screenshot != null) {
            val bitmap: Bitmap?
            if (screenshot.width > 600) {
                val matrix = Matrix()
                val scaleFactor: Float = 600f / screenshot.width
                matrix.setScale(scaleFactor, scaleFactor)
                bitmap = screenshot.getTransformedBitmap(matrix)
            } else {
                bitmap = screenshot.getTransformedBitmap(null)
            }
            imageUri = saveShareImage(callingActivity, bitmap)
            // The page goes back to the pool once its bitmap has been handed to saveShareImage.
            ScreenshotPool.recycle(screenshot)
        }
        return imageUri
    }

    /**
     * Opens an email chooser with the provided subject, body and attachment.
     */
    @JvmStatic
    fun shareByEmail(
        context: Context,
        subject: String?,
        body: String?,
        attachment: Uri?,
        authenticatedSocialService: IntentSender? = null,
    ) {
        // message/rfc822 aims the chooser at email apps; each extra is added only when given, and
        // the body is converted from HTML.
        val sendMail = Intent(Intent.ACTION_SEND).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
            type = "message/rfc822"

            if (subject != null) {
                putExtra(Intent.EXTRA_SUBJECT, subject)
            }
            if (attachment != null) {
                putExtra(Intent.EXTRA_STREAM, attachment)
            }
            if (body != null) {
                putExtra(Intent.EXTRA_TEXT, BottomSheetUtil.fromHtml(body))
            }
        }
        // The createChooser overload taking an IntentSender exists from API 22, so older devices
        // open the chooser without the choice callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            context.startActivity(Intent.createChooser(sendMail, context.resources.getString(StringRes.share_by_email_chooser_title), authenticatedSocialService))
        } else {
            context.startActivity(Intent.createChooser(sendMail, context.resources.getString(StringRes.share_by_email_chooser_title)))
        }
    }

    /**
     * Called when the service login started for sharing returns; shows the share options again on success.
     */
    private fun onLoginForShareResult(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        fromStr: String,
        ignoredRequestCode: Int,
        responseCode: Int,
        ignoredData: Intent?,
    ) {
        // Any other result leaves everything as it is; the request code and data are ignored.
        if (responseCode == Activity.RESULT_OK) {
            showShareButtons(activity, section, item, fromStr)
        }
    }

    /**
     * Applies a like or unlike. A like first shows the service's past-tense toast; then the
     * primary item's flag is set at once, and the change goes through the feed fetcher. The
     * fetcher's callback reverts the flag on error, or on success logs usage, the ad metric and
     * the local like count. It then forwards to a second, logging callback held only through a
     * WeakReference.
     */
    @JvmStatic
    fun setLikeState(service: ConfigService, contentItem: FeedItem, liked: Boolean, activity: FlipboardActivity, section: Section, navFrom: String) {
        val pastTenseLikeAlertTitle = service.pastTenseLikeAlertTitle()
        if (liked && pastTenseLikeAlertTitle != null) {
            // Posted to the main thread because the toaster touches views; the toast sits a sixth
            // of the content height below the top.
            FlipboardManager.instance.postOnMainThread {
                val toaster = activity.toaster
                toaster.showWithIcon(0, pastTenseLikeAlertTitle)
                val contentView = activity.contentView
                if (contentView != null) {
                    toaster.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, contentView.height / 6)
                }
            }
        }

        val item: FeedItem = contentItem.primaryItem
        // Logging and toasting callback, reached only through callbackWeakRef, which forwards to
        // it only while it is still reachable.
        val callback =
            object : LikeCallback() {
                override fun onSuccess(obj: Map<String, Any>) {
                    val log = logger
                    if (log.isEnabled) {
                        Log.i(
                            if (log === DebugLogger.MAIN) DebugLogger.tag else DebugLogger.tag + ": " + log.name,
                            "successful " + (if (liked) "like" else "unlike") + ", obj: " + obj,
                        )
                    }
                }

                override fun getActivity(): FlipboardActivity {
                    return activity
                }

                override fun onError(msg: String) {
                    val log = logger
                    if (log.isEnabled) {
                        Log.w(
                            if (log === DebugLogger.MAIN) DebugLogger.tag else DebugLogger.tag + ": " + log.name,
                            "failed to " + (if (liked) "like" else "unlike") + " item: " + msg,
                        )
                    }
                    // The toast text is the service's like action label for the requested state.
                    val s = ActivityCountsText.getLikeActionLabel(activity, service, liked)
                    CustomToast.postMessage(activity, s)
                }
            }
        val callbackWeakRef = WeakReference(callback)

        // Set before the request so the screen shows the new state at once; both error paths below
        // set it back.
        item.isLiked = liked
        val likeCallback =
            object : LikeCallback() {
                override fun onServiceError(service: String, errorMessage: String) {
                    // Reverts the flag set above, then forwards to the logging callback if it is
                    // still held.
                    item.isLiked = !liked
                    val callback = callbackWeakRef.get()
                    callback?.onServiceError(service, errorMessage)
                }

                override fun onSuccess(obj: Map<String, Any>) {
                    val usage =
                        UsageEvents.createItemEvent(
                            UsageEvent.EventCategory.item,
                            if (liked) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                            section,
                            contentItem,
                            contentItem.service,
                        )
                    // Section items also record their section's remote id as the method.
                    if (contentItem.isSection) {
                        usage.set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
                    }
                    usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
                    usage.submit(true)
                    val adMetricValues = contentItem.adMetricValues
                    // Only a like, never an unlike, logs the ad like metric.
                    if (liked && adMetricValues != null) {
                        AdManager.logBasicAdMetric(adMetricValues.like, contentItem.flintAd, true, false)
                    }

                    // Moves the user's local like count in the direction of liked.
                    FlipboardManager.instance.currentUser.adjustLocalLikeCount(liked)

                    val callback = callbackWeakRef.get()
                    callback?.onSuccess(obj)
                }

                override fun onError(msg: String) {
                    item.isLiked = !liked
                    val callback = callbackWeakRef.get()
                    callback?.onError(msg)
                }

                override fun getActivity(): FlipboardActivity {
                    return activity
                }
            }

        val user = FlipboardManager.instance.currentUser
        FlipboardManager.instance.feedFetcher.likeItem(user, liked, section, item, likeCallback)
    }

    /**
     * Generic login prompt; confirming is handled by SocialCardDialogCallback. voteComment shows
     * it when the current user lacks a "flipboard" account.
     */
    fun showLoginPrompt(activity: FlipboardActivity) {
        val dialog = AlertDialogFragment()
        dialog.setTitleRes(StringRes.login_prompt_title)
        dialog.setMessageRes(StringRes.login_prompt_message)
        dialog.setNegativeButtonRes(StringRes.cancel_button)
        dialog.setPositiveButtonRes(StringRes.ok_button)
        dialog.setCallback(SocialCardDialogCallback(activity))
        dialog.show(activity.supportFragmentManager, "login")
    }

    /**
     * A comment can be reported only when all four hold. The current user is not local-only, the
     * comment's service is "flipboard" in any letter case, and it has an id. It must also not have
     * been written by the current user. A null userid never equals the current uid, so such a
     * comment passes that last test.
     */
    @JvmStatic
    fun isReportableComment(commentary: Commentary): Boolean {
        val service = commentary.service
        val isFlipboardCommentary = service != null &&
            service.equals("flipboard", ignoreCase = true)

        val userid = commentary.userid
        val isCurrentAccountCommentary = userid != null &&
            userid == FlipboardManager.instance.currentUser.uid

        val isLocalAccount = FlipboardManager.instance.currentUser.isLocalOnly

        return !isLocalAccount && isFlipboardCommentary &&
            commentary.id != null &&
            !isCurrentAccountCommentary
    }

    /**
     * Asks the user to confirm flagging the comment.
     */
    fun showFlagCommentDialog(
        comment: Commentary,
        section: Section,
        item: FeedItem,
        supportFragmentManager: FragmentManager,
        onFlagCommentListener: FlagCommentListener,
        view: View,
    ) {
        val dialog = AlertDialogFragment()
        dialog.setTitleRes(StringRes.report_title)
        dialog.setMessageRes(StringRes.report_message)
        dialog.setNegativeButtonRes(StringRes.cancel_button)
        dialog.setPositiveButtonRes(StringRes.report_button)
        // Confirming is handled by CommentaryDialogCallback, which gets the comment, section,
        // item, view and listener.
        dialog.setCallback(
            CommentaryDialogCallback(comment, section, item, view, onFlagCommentListener),
        )
        dialog.show(supportFragmentManager, "flag_comment")
    }

    /**
     * Mutes the comment's author by username, display name, id and service through the current
     * user; reportComment calls this right after starting the flag request.
     */
    private fun muteCommentAuthor(commentary: Commentary) {
        val blocked = UserState.MutedAuthor()
        blocked.authorUsername = commentary.authorUsername
        blocked.authorDisplayName = commentary.authorDisplayName
        blocked.authorID = commentary.userid
        blocked.serviceName = commentary.service
        FlipboardManager.instance.currentUser.muteAuthors(Arrays.asList(blocked))
    }

    /**
     * Confirmation for muting a profile, naming the link's title; RemoveLinkDialogCallback acts on
     * confirm.
     */
    fun showMuteProfileDialog(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        val dialog = AlertDialogFragment()
        dialog.setTitleRes(StringRes.mute_profile_title)
        dialog.setMessage(MessageFormatter.format(activity.resources.getString(StringRes.mute_profile_message_format), profileSectionLink.title))
        dialog.setNegativeButtonRes(StringRes.cancel_button)
        dialog.setPositiveButtonRes(StringRes.mute_button)

        dialog.setCallback(RemoveLinkDialogCallback(profileSectionLink))
        dialog.showForActivity(activity, "mute_profile")
    }

    /**
     * Blocks or unblocks the section's user. When the request completes the local isBlocked flag
     * flips; on error a toast is shown.
     */
    fun toggleSectionBlock(section: Section, activity: FlipboardActivity) {
        val block: Observable<FlapObjectResult<*>> =
            if (section.isBlocked) {
                // userId!! requires the section to carry a user id; without one the call throws
                // before any request is made.
                FlipboardManager.instance.flapClient.api.unblockUsers(listOf(section.userId!!), "flipboard")
            } else {
                FlipboardManager.instance.flapClient.api.blockUsers(listOf(section.userId!!), "flipboard")
            }
        block
            .subscribeOn(Schedulers.io())
            .bindTo(activity)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { toggleSectionBlocked(section) }
            .doOnError { e -> showBlockError(activity, e) }
            .also {
                // isBlocked is read before doOnComplete flips it, so it still holds the state from
                // before the request. Only the unblock path subscribes here; the block path hands
                // the prepared stream to SubmitRequestDialogCallback behind a confirmation dialog.
                if (section.isBlocked) {
                    it.subscribe(EditionChangedEvent())
                } else {
                    val dialog = AlertDialogFragment()
                    dialog.setTitle(activity.getString(StringRes.block_user_title_format, section.authorName))
                    dialog.setMessage(activity.resources.getString(StringRes.block_user_message))
                    dialog.setNegativeButtonRes(StringRes.block_cancel_button)
                    dialog.setPositiveButtonRes(StringRes.block_button)
                    dialog.setCallback(SubmitRequestDialogCallback(it))
                    dialog.showForActivity(activity, "block")
                }
            }
    }

    private fun toggleSectionBlocked(section: Section) {
        section.isBlocked = !section.isBlocked
    }

    private fun showBlockError(activity: FlipboardActivity, e: Throwable) {
        CustomToast.postMessage(activity, activity.getString(StringRes.block_error_message))
    }

    /**
     * Asks the user to log in to cService; confirming starts ServiceLoginActivity with request
     * code 0 and reports through onServiceLoginResult.
     */
    @JvmStatic
    fun showServiceLoginPrompt(activity: FlipboardActivity, cService: ConfigService, loginObserver: LoginObserver) {
        val dialog = AlertDialogFragment()
        dialog.setTitleRes(StringRes.login_required_title)
        dialog.setMessage(
            MessageFormatter.format(
                activity.getString(StringRes.service_login_prompt_format),
                cService.name,
            ),
        )
        dialog.setNegativeButtonRes(StringRes.cancel_button)
        dialog.setPositiveButtonRes(StringRes.ok_button)
        dialog.setCallback(object : DialogCallback() {
            override fun onConfirm(dialog: DialogFragment) {
                val serviceLogin = Intent(activity, ServiceLoginActivity::class.java)
                serviceLogin.putExtra("service", cService.id)
                serviceLogin.putExtra("viewSectionAfterSuccess", false)
                serviceLogin.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                activity.startActivityForResultWithCallback(serviceLogin, 0
                ) { request, response, data ->
                    onServiceLoginResult(
                        cService,
                        loginObserver,
                        request,
                        response,
                        data,
                    )
                }
            }
        })
        dialog.showForActivity(activity, "login")
    }

    /**
     * Notifies the observer only on RESULT_OK, passing whether an account for the service now
     * exists; a cancelled login notifies nothing.
     */
    private fun onServiceLoginResult(
        cService: ConfigService,
        loginObserver: LoginObserver,
        ignoredRequestCode: Int,
        resultCode: Int,
        ignoredData: Intent?,
    ) {
        if (resultCode == Activity.RESULT_OK) {
            val account = SocialHelper.manager.currentUser.findAccount(cService.id)
            loginObserver.onLoginResult(account != null, cService)
        }
    }

    /**
     * Sends the vote by its enum name for this comment's id when isFlipboardAuthor holds, and
     * calls onSuccess or onFailureToVote on the main thread. Otherwise it shows the login prompt
     * and sends nothing.
     */
    fun Commentary.voteComment(
        activity: FlipboardActivity,
        vote: Commentary.CommentVote,
        onFailureToVote: () -> Unit,
        onSuccess: () -> Unit,
    ) {
        if (isFlipboardAuthor()) {
            val observable = FlipboardManager.instance.flapClient.api.voteItem(id, vote.name)
            observable.subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { onSuccess() }
                .doOnError { onFailureToVote() }
                .subscribe(EditionChangedEvent())
        } else {
            showLoginPrompt(activity)
        }
    }

    /**
     * Fetches a short link for the section; when it arrives, onShareUrlLoaded runs the card flip
     * action on a FeedItem made from the section.
     */
    fun shareSectionUrl(activity: FlipboardActivity, section: Section, navFrom: String, colorOverride: Int = 0) {
        FlipboardManager.instance.flapClient.shortenSection(
            activity,
            section.remoteId,
            section.displayTitle,
            section.imageUrl,
            false,
            null,
        )
            .doOnNext { onShareUrlLoaded(section, activity, navFrom, colorOverride, it) }.subscribe(EditionChangedEvent())
    }

    private fun onShareUrlLoaded(section: Section, activity: FlipboardActivity, navFrom: String, colorOverride: Int, shortenResponse: Pair<String, String>) {
        // Takes the pair's second element as the source URL.
        val shareUrl = shortenResponse.second
        val sectionLink = ConversionHelper.sectionToFeedSectionLink(section, section.feedType)
        sectionLink.sourceURL = shareUrl
        val item = FeedItem(sectionLink)
        // Runs handleCardAction on the activity's root view, passing the color override through.
        SocialHelper.handleCardAction(
            activity,
            activity.rootView,
            section,
            item,
            navFrom,
            null,
            colorOverride = colorOverride,
        )
    }

    /**
     * Follows the author's section asynchronously with "snackbar" as its origin, then confirms
     * with a short snackbar on the tapped view that names the link's title.
     */
    private fun onAuthorSnackbarAction(user: UserSession2, section: Section, activity: FlipboardActivity, link: FeedSectionLink, actionTaken: AtomicReference<Boolean?>, view: View) {
        // if not already following, follow
        user.addSectionAsync(section, true, true, "snackbar", null, null, null, null)
        ShareUtils.showSnackbarText(view, activity.getString(StringRes.now_following_format, link.title), Snackbar.LENGTH_SHORT)
        actionTaken.set(true) // FeedbackSnackbarCallback will track action
    }

    /**
     * Removes the item from the section's magazine; RemoveFromMagazineCallback receives the
     * section, item and activity to handle the result.
     */
    fun onItemActionSelected(activity: FlipboardActivity, item: FeedItem, section: Section) {
        FlipboardManager.instance.sectionLinks.removeItemFromMagazine(FlipboardManager.instance.user, section.meta.magazineTarget, item, RemoveFromMagazineCallback(section, item, activity))
    }

    /**
     * Promotes item to the cover of the section's magazine on the server and sets it as the
     * section's cover locally at once, before the callback reports.
     */
    fun hideItem(item: FeedItem, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        FlipboardManager.instance.sectionLinks.promoteItemToCover(FlipboardManager.instance.user, section.meta.magazineTarget, item, CoverPromoteCallback(section, navMethod, navFrom))
        section.setCoverItem(item)
    }

    /**
     * Wraps the section in a FeedItem of type "section" and shows the share sheet for it. Sections
     * with a findNglConfig result are typed "bundle" and use its header description; the others
     * keep their feed type and the TOC description.
     */
    fun shareSectionAsItem(activity: FlipboardActivity, section: Section, navFrom: String, usageFilter: UsageEvent.Filter? = null, dialogTitle: Int = StringRes.share_sheet_title) {
        val title = section.displayTitle
        val item = FeedItem()
        item.type = "section"
        item.feedType = if (section.findNglConfig() != null) "bundle" else section.feedType
        item.title = title
        item.description = section.findNglConfig()?.headerDescription ?: section.tocSection.description

        val sourceUrl = section.meta.sourceURL
        // A known source URL is shared directly. Otherwise a short link is fetched first, its
        // first element becomes the source URL, and the request is bound to the activity.
        if (sourceUrl != null) {
            item.sourceURL = sourceUrl
            showShareSheet(activity, item, section, navFrom, usageFilter, dialogTitle)
        } else {
            FlipboardManager.instance.flapClient.shortenSection(activity, section.remoteId, title, section.imageUrl, false, null)
                .doOnNext { response ->
                    item.sourceURL = response.first
                    showShareSheet(activity, item, section, navFrom, usageFilter, dialogTitle)
                }
                .bindTo(activity)
                .subscribe(EditionChangedEvent())
        }
    }

    /**
     * True when the comment's service resolves to the "flipboard" config service and the current
     * user has an account for it. The test concerns the current user's account, not who wrote the
     * comment.
     */
    fun Commentary.isFlipboardAuthor(): Boolean {
        val id = manager.getConfigService(service).id
        return manager.currentUser.findAccount(id) != null && id == "flipboard"
    }

    /**
     * Plain-function form of isFlipboardAuthor for callers that cannot use the extension.
     */
    fun flipboardAuthor(comment: Commentary): Boolean = comment.isFlipboardAuthor()

    /**
     * Passed through to CommentaryDialogCallback by showFlagCommentDialog.
     */
    interface FlagCommentListener {
        fun onCommentFlagged()
    }

    /**
     * Public entry to shareWithActivity for pickers built outside this object.
     */
    @JvmStatic
    fun onShareActivitySelected(
        item: FeedItem,
        section: Section?,
        intent: Intent,
        activity: FlipboardActivity,
        navIdentifier: String,
        skipCompose: Boolean,
        usageFilter: UsageEvent.Filter?,
        listener: IntentPickerSheetView.OnIntentPickedListener?,
        activityInfo: IntentPickerSheetView.ActivityInfo,
    ) = shareWithActivity(item, section, intent, activity, navIdentifier, skipCompose, usageFilter, listener, activityInfo)

    /**
     * Handles a picked share target. It counts the pick for sorting, then builds and sends the
     * share package through ShareHelper under a delayed, non-cancelable progress dialog. The
     * listener, the ad share metric and the sheet dismissal run whether or not the share started.
     */
    private fun shareWithActivity(
        item: FeedItem,
        section: Section?,
        intent: Intent,
        activity: FlipboardActivity,
        navIdentifier: String,
        skipCompose: Boolean,
        usageFilter: UsageEvent.Filter?,
        listener: IntentPickerSheetView.OnIntentPickedListener?,
        activityInfo: IntentPickerSheetView.ActivityInfo,
    ) {
        // Counted before the URL check, so even a failed share raises the target's rank.
        incrementTimesUsed(activityInfo)
        var actualSourceUrl = item.sourceURL
        // A null or empty URL shows an error and is reported with the nav source and the item as
        // JSON; nothing is sent.
        if (TextUtils.isEmpty(actualSourceUrl)) {
            CustomToast.postMessage(activity, activity.getString(StringRes.share_error_message))
            CrashReporter.report(
                IllegalArgumentException("Source URL is null when trying to share"),
                "Opened from " + navIdentifier + "\n\n" + JsonUtil.toJson(item),
            )
        } else {
            if (item.isSection && actualSourceUrl != null && actualSourceUrl.contains("newsapp.example")) {
                val sourceUrlBuilder = actualSourceUrl.toHttpUrlOrNull()
                val associatedWithMagazine = section?.remoteId?.startsWith("auth/", true) ?: false
                // A URL that does not parse is kept unchanged.
                if (sourceUrlBuilder != null) {
                    val taggedUrl = sourceUrlBuilder.newBuilder()
                        ?.setQueryParameter("from", "share")
                        ?.setQueryParameter("utm_source", "flipboard")
                        ?.setQueryParameter("utm_medium", if (associatedWithMagazine) "curator_share" else "share")
                        ?.toString()
                    if (taggedUrl != null) {
                        actualSourceUrl = taggedUrl
                    }
                }
                // Written back, so the share package and later uses of the item see the tagged
                // URL.
                item.sourceURL = actualSourceUrl
            }
            // The picked target's concrete intent is derived from the base ACTION_SEND intent;
            // errors only post a toast.
            ShareHelper.createSharePackage(activity, section, item, activityInfo.getConcreteIntent(intent), navIdentifier, skipCompose, usageFilter)
                .compose(
                    activity.newProgressBuilder()
                        .setDelayed(true)
                        .setCancelable(false)
                        .build(),
                )
                .doOnError { e -> onShareError(activity, e) }
                .subscribe(EditionChangedEvent())
        }

        listener?.onIntentPicked(activityInfo)
        val flintAd = item.flintAd
        val adMetricValues = item.metricValues
        if (flintAd != null && adMetricValues != null && adMetricValues.share != null) {
            AdManager.logBasicAdMetric(adMetricValues.share, flintAd, true, false)
        }
        // The sheet is dismissed last, after the listener and the metric.
        activity.bottomSheet.dismissSheet()
    }

    private fun onShareError(activity: FlipboardActivity, e: Throwable) {
        CustomToast.postMessage(activity, activity.getString(StringRes.share_error_message))
    }

    /**
     * Key for a target's use count. Account-tagged mixins use "compose_" plus the account's user
     * id, and other targets use their activity class name. Example: class a.b.Share gives
     * "times_used_a.b.Share".
     */
    private fun getUsageKey(info: IntentPickerSheetView.ActivityInfo): String {
        val badgeContainer = info.tag
        val value =
            if (badgeContainer is Account) {
                "compose_" + badgeContainer.userId
            } else {
                info.componentName.className
            }
        return "times_used_$value"
    }

    /**
     * Reads, increments and writes back the count; apply() saves asynchronously, and
     * activityComparator reads the new value on the next sort.
     */
    private fun incrementTimesUsed(info: IntentPickerSheetView.ActivityInfo) {
        val key = getUsageKey(info)
        val manager = FlipboardManager.instance
        val prefs = manager.prefs
        val usageCount = prefs.getInt(key, 0)
        prefs.edit().putInt(key, usageCount + 1).apply()
    }

    /**
     * Report helpers: the report-user request, its outcome messages and the two report
     * confirmation dialogs.
     */
    object UserReports {
        /**
         * Sends the report in the background and mutes the author locally at once, before any
         * response. The muted entry uses username or, when that is null, the section's display
         * title, with service "flipboard".
         */
        internal fun reportUser(authorID: String, section: Section, activity: FlipboardActivity, username: String?) {
            FlipboardManager.instance.flapClient.api.reportUser(authorID, section.remoteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { response -> onReportResponse(response) }
                .doOnComplete { onReportSuccess(activity) }
                .doOnError { error -> onReportError(activity, error) }
                .subscribe(EditionChangedEvent())

            val authorToMute = UserState.MutedAuthor()
            authorToMute.authorID = authorID
            authorToMute.authorUsername = username ?: section.displayTitle
            authorToMute.serviceName = "flipboard"
            FlipboardManager.instance.currentUser.muteAuthors(listOf(authorToMute))
        }

        /**
         * A response with success false throws inside doOnNext, which turns it into the stream's
         * error, so onReportError shows its toast and onReportSuccess is not reached.
         */
        private fun onReportResponse(response: FlipboardBaseResponse) {
            if (!response.success) {
                throw RuntimeException("Report user failed!")
            }
        }

        /**
         * Shows a success snackbar on the content view with no callback.
         */
        private fun onReportSuccess(activity: FlipboardActivity) {
            ShareUtils.showSnackbarWithCallback(activity.contentView, activity, StringRes.report_user_success, null)
        }

        private fun onReportError(activity: FlipboardActivity, e: Throwable) {
            val msg = activity.resources.getString(StringRes.report_user_error)
            CustomToast.postMessage(activity, msg)
        }

        /**
         * Confirmation before flagging an item; FlagItemCallback gets the type, whether it is the
         * current user, and both click listeners.
         */
        fun showFlagDialog(activity: FlipboardActivity, section: Section, item: FeedItem, type: String, isCurrentUser: Boolean, listener: View.OnClickListener?, viewSectionListener: View.OnClickListener?) {
            val dialog = AlertDialogFragment()
            dialog.setTitleRes(StringRes.flag_item_title)
            dialog.setMessageRes(StringRes.flag_item_message)
            dialog.setNegativeButtonRes(StringRes.cancel_button)
            dialog.setPositiveButtonRes(StringRes.report_button)
            dialog.setCallback(FlagItemCallback(isCurrentUser, item, section, type, listener, viewSectionListener))
            dialog.show(activity.supportFragmentManager, "flag")
        }

        /**
         * Confirmation before reporting a user; ReportSectionCallback gets the username, or the
         * section title when it is null, or an empty string when both are null.
         */
        fun showReportUserDialog(activity: FlipboardActivity, userId: String, username: String?, section: Section) {
            val dialog = AlertDialogFragment()
            dialog.setTitleRes(StringRes.report_title)
            dialog.setMessage(activity.resources.getString(StringRes.report_message))
            dialog.setNegativeButtonRes(StringRes.cancel_button)
            dialog.setPositiveButtonRes(StringRes.report_button)
            dialog.setCallback(ReportSectionCallback(userId, section, activity, username ?: section.displayTitle.orEmpty()))
            dialog.show(activity.supportFragmentManager, "report_user_confirmation_dialog")
        }
    }
}
