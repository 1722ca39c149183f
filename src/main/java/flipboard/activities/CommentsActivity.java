package flipboard.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import com.flipboard.bottomsheet.BaseViewTransformer;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import comment.MentionSuggester;
import comment.ReplyTarget;

import app.community.JoinGroupPrompt;

import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.ActivityUtil;
import flipboard.service.AdManager;
import flipboard.service.AlertUtil;
import flipboard.service.FeedItemCache;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceConfig;
import flipboard.service.ServiceDialogs;
import flipboard.service.User2;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventDataType;
import flipboard.toolbox.usage.UsageEvent.Filter;
import flipboard.util.ActivityIntents;

import helper.ShareTextHelper;
import app.ads2.SignInHelper;
import app.ads2.SocialHelper;
import app.ads2.UserCommsManager;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import flipboard.service.LoginResult;

import app.res3.DrawableIds;
import app.res3.IdRes;
import app.res3.StringIds;
import app.res3.StringRes;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import com.jakewharton.rxbinding4.widget.RxTextView;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import io.reactivex.rxjava3.schedulers.Schedulers;

import rx.BindTransformers;
import events.EditionChangedEvent;


import app.android.util.BottomSheetUtil;
import app.android.util.CommonUtils;

import app.usage.UsageEvents;

/**
 * Comment thread view.
 */
public final class CommentsActivity extends FlipboardActivity {
    /**
     * Set in onCreate only when both the section and the item resolve. Otherwise the activity
     * finishes, and these fields and commentState stay null.
     */
    FeedItem feedItem;
    FeedItem primaryItem;
    Section section;
    ConfigService configService;
    CommentsView commentsView;

    // Tracks the comment or reply being written.
    private MentionSuggester commentState;

    View replyContainer;
    FLMentionEditText commentInput;
    FloatingActionButton sendButton;
    int commentsPadding;

    /**
     * Null when the caller passed no filter. Usage events include a filter only when this is
     * non-null.
     */
    private Filter filterType = null;
    /**
     * Read once when the instance is built. It gates input, the reply container and the automatic
     * keyboard for this activity's lifetime.
     */
    private final boolean commentingDisabled = FlipboardManager.getInstance().getUserSession().isCommentingDisabled();

    /**
     * Hides the keyboard and empties the composer. If default share text is on, it then fills the
     * composer with that text. The clearing comes first so the share text never follows leftover
     * input.
     */
    private void resetComposer() {
        BottomSheetUtil.hideKeyboard(this);

        commentInput.clear();

        Editable text = commentInput.getText();
        if (text != null) {
            text.clear();
        }
        if (configService.defaultShareTextEnabled) {
            String shareText = ShareTextHelper.buildShareText(primaryItem);
            commentInput.setText(shareText);
            // The cursor goes after the prefilled text so the user types after it.
            commentInput.setSelection(shareText.length());
        }
    }

    public static Intent newIntent(Context context, Section section, FeedItem item, String navFrom, boolean showKeyboard) {
        return newIntentWithFilter(context, section, item, navFrom, showKeyboard, null);
    }

    /**
     * Only ids travel in the intent, plus nav source, filter and keyboard flag. onCreate turns the
     * ids back into objects and finishes if either cannot be found.
     */
    public static Intent newIntentWithFilter(Context context, Section section, FeedItem item, String navFrom,
                                             boolean showKeyboard, Filter filter) {
        FeedItemCache.cacheItem(section, item);

        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.getSectionId());
        intent.putExtra("item_id_string", item.getIdString());
        intent.putExtra("flipboard_nav_from", navFrom);
        // The filter may be null. onCreate reads it back with getSerializableExtra and a cast to
        // Filter.
        intent.putExtra("flipboard_filter", filter);
        intent.putExtra("show_keyboard", showKeyboard);
        return intent;
    }

    /**
     * Posts the composer text as a comment or a reply. ignoreToxicity is true only when resending
     * after the user picks "post anyway" on a toxicity warning.
     */
    public void submitComment(final boolean ignoreToxicity) {
        final Account account = flipboardManager.getUserSession().getAccount(configService.id);
        if (account == null) {
            // A pending account has to finish the login flow before commenting
            if ("flipboard".equals(configService.id) && SignInHelper.hasPendingAccount()) {
                AccountLoginActivity.startForResult(this, "social_card_view", new RecommendedTopicListItem(null), false, false, false, false, true, 2421, new Function1<LoginResult, Unit>() {
                    @Override
                    public Unit invoke(LoginResult loginResult) {
                        if (loginResult.isSuccess()) {
                            submitComment(false);
                        }

                        return Unit.INSTANCE;
                    }
                });
            } else {
                SocialHelper.showServiceLoginPrompt(this, configService, new SocialHelper.LoginObserver() {
                    @Override
                    public void onLoginResult(boolean success, ConfigService user) {
                        if (success) {
                            // The returned service replaces configService, so the next send looks
                            // up the account under its id. Nothing is resent here, so the user has
                            // to tap send again.
                            configService = user;
                        }
                    }
                });
            }
            return;
        }

        // Captured before the request because the success handler reports the mention count.
        final List mentions = commentInput.getMentions();
        final String body = commentInput.getStrippedText();
        FeedItem itemReplyingTo = commentState.getItemReplyingTo();
        // A reply goes to the item being replied to. Otherwise it goes to the thread's primary
        // item.
        FeedItem item = (itemReplyingTo != null) ? itemReplyingTo : primaryItem;

        Commentary selectedSubcomment = commentState.getSelectedComment();

        String parentId = null;
        // parentId stays null for a top-level comment. A reply to a reply is filed under that
        // reply's parent, not under the reply itself.
        if (commentState.getReplyTarget() == ReplyTarget.REPLY_TO_COMMENT && selectedSubcomment != null) {
            parentId = selectedSubcomment.parentCommentId != null ? selectedSubcomment.parentCommentId : selectedSubcomment.id;
        }

        FlipboardManager.getInstance().getFlapClient().getApi().replyToComment(item.getFeedItemSocialId(), String.valueOf(body), mentions, parentId, ignoreToxicity)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new EditionChangedEvent<FlapObjectResult<Map<String, Object>>>() {
                    // "Post anyway": sends the same composer content again with the toxicity check
                    // bypassed.
                    private void resubmit(DialogInterface dialog, int which) {
                        submitComment(true);
                    }

                    // "Edit": records the accept choice, moves the cursor to the end of the
                    // restored text and reopens the keyboard.
                    private void onAcceptWarning(UsageEvent usageEvent, String body, DialogInterface dialog, int which) {
                        usageEvent.set(CommonEventData.target_id, CommonEventData.accept);
                        commentInput.setSelection(body.length());
                        BottomSheetUtil.showKeyboard(CommentsActivity.this, commentInput, 0);
                    }

                    // Runs on dismiss, which follows any button handler, so the event already
                    // holds the user's choice.
                    private static void submitEvent(UsageEvent usageEvent, DialogInterface d1) {
                        usageEvent.submit();
                    }

                    // Result of the UserCommsManager warning. Positive means edit, negative means
                    // post anyway. A null status or any other value leaves the text in place and
                    // does nothing more.
                    private Unit onWarningResult(String body, String text, Integer status) {
                        if (status != null) {
                            if (status == DialogInterface.BUTTON_POSITIVE) {
                                commentInput.setSelection(body.length());
                                BottomSheetUtil.showKeyboard(CommentsActivity.this, commentInput, 0);
                            } else if (status == DialogInterface.BUTTON_NEGATIVE) {
                                submitComment(true);

                            }
                        }

                        return Unit.INSTANCE;
                    }

                    @Override
                    public void onError(Throwable e) {
                        String message;
                        String title;

                        // Only the title depends on login state. The message is the same either
                        // way.
                        if (FlipboardManager.getInstance().getLoginState().isLoggedIn()) {
                            title = getString(StringRes.comment_error_title);
                            message = getString(StringRes.comment_error_message);

                        } else {
                            title = getString(StringRes.comment_error_logged_out_title);
                            message = getString(StringRes.comment_error_message);

                        }
                        AlertUtil.showAlert(CommentsActivity.this, message, title, false);
                    }

                    @Override
                    public void onSuccess(FlapObjectResult<Map<String, Object>> result) {
                        // On success: log the comment, log an ad metric if any, reload the thread,
                        // then reset the composer. The composer is cleared only here, so a failed
                        // post keeps its text.
                        if (result.success) {
                            UsageEvent event = UsageEvents.createItemEvent(
                                    UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, section, primaryItem, primaryItem.getService(), -1);
                            // For section items the section's remoteid goes into the method field.
                            if (feedItem.isSection() && feedItem.getSection() != null) {
                                event.set(CommonEventData.method, feedItem.getSection().remoteid);
                            }
                            // tap_count carries the number of mentions in the comment.
                            event.set(CommonEventData.tap_count, mentions.size());
                            if (filterType != null) {
                                event.set(CommonEventData.filter, filterType);
                            }
                            event.submit(true);

                            AdMetricValues adMetricValues = feedItem.getAdMetricValues();
                            // Only items that carry ad metric values report a comment metric.
                            if (adMetricValues != null) {
                                AdManager.logBasicAdMetric(adMetricValues.getComment(), feedItem.getFlintAd(), true, false);
                            }

                            commentsView.loadComments(true, getIntent().getStringExtra("from_user"));
                            resetComposer();
                        } else if (result.result != null) {
                            // Of the server's actions, only "relogin" is handled. Any other action
                            // is ignored.
                            Object action = result.result.get("action");
                            // The server asks for the service to be logged in again
                            if ("relogin".equals(action)) {
                                Intent intent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                                intent.putExtra("service", configService.getService());
                                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                                startActivity(intent);
                            }
                        } else if (result.errorcode == 1108) {
                            commentInput.setText(body);
                            if (ServiceConfig.get().getDisableUserCommsApi()) {
                                // This exit event is filled in by the button handlers and
                                // submitted on dismiss. The enter event below is submitted right
                                // after show().
                                UsageEvent usageEvent = UsageEvent.create(EventAction.exit, UsageEvent.EventCategory.user_comm);
                                usageEvent.set(CommonEventData.item_type, "toxic_warning_dialog");
                                usageEvent.set(CommonEventData.type, UsageEvent.EventDataType.dialog);

                                commentInput.setText(body);
                                AlertDialog dialog = new MaterialAlertDialogBuilder(CommentsActivity.this)
                                        .setTitle(StringRes.toxic_warning_title)
                                        .setMessage(Html.fromHtml(getString(StringRes.toxic_warning_message, ServiceConfig.get().getCommunityGuidelinesURLString())))
                                        .setNegativeButton(StringRes.toxic_warning_post_anyway, (d, w) -> { resubmit(d, w); })
                                        .setPositiveButton(StringRes.toxic_warning_edit, (d, w) -> onAcceptWarning(usageEvent, body, d, w))
                                        .setOnDismissListener(d -> submitEvent(usageEvent, d)).create();
                                dialog.show();

                                // The message view is reached only after show(), and link taps
                                // work only once LinkMovementMethod is set on it.
                                View messageView = dialog.findViewById(android.R.id.message);
                                if (messageView instanceof TextView) {
                                    ((TextView) messageView).setMovementMethod(LinkMovementMethod.getInstance());
                                }

                                UsageEvent enterEvent = UsageEvent.create(EventAction.enter, UsageEvent.EventCategory.user_comm);
                                enterEvent.set(CommonEventData.item_type, "toxic_warning_dialog");
                                enterEvent.set(CommonEventData.type, UsageEvent.EventDataType.dialog);
                                enterEvent.submit();

                            } else {
                                UserCommsManager.INSTANCE.showToxicWarning(CommentsActivity.this, (text, status) -> onWarningResult(body, text, status));
                            }
                        } else if (result.errorcode == 1109) {
                            // account is non-null here because a null account returned early.
                            UserService userService = account.getUserService();
                            ServiceDialogs.INSTANCE.showEmailDialog(CommentsActivity.this, section.getSectionId(), section.getTitle(), userService.getEmail(), "comment", "social_card");
                            commentInput.clearFocus();
                            BottomSheetUtil.hideKeyboard(CommentsActivity.this);

                        }
                    }
                });
    }

    @Override
    public void finish() {
        super.finish();
        // In bottom-sheet mode the exit animation is turned off. This call has to come right after
        // super.finish() to apply to it.
        if (FlipboardManager.getInstance().isBottomSheetMode()) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 26 the window keeps the soft input mode it already had.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        setBottomSheetEnabled(false);
        setContentView(StringIds.comments_activity);

        ViewStub stub = (ViewStub) findViewById(IdRes.comments_stub);
        // The stub becomes sheet content in bottom-sheet mode and the plain comments view
        // otherwise.
        stub.setLayoutResource(FlipboardManager.getInstance().isBottomSheetMode() ? StringIds.comments_sheet_content : StringIds.comments_view);
        stub.inflate();

        if (FlipboardManager.getInstance().keepsOpenOnTouchOutside()) {
            setFinishOnTouchOutside(false);
        }

        replyContainer = findViewById(IdRes.reply_container);
        commentInput = (FLMentionEditText) findViewById(IdRes.comment_input);
        commentInput.setEnabled(!commentingDisabled);
        sendButton = ((FloatingActionButton) findViewById(IdRes.send_button));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment(false);
            }
        });

        commentsPadding = getResources().getDimensionPixelSize(DrawableIds.comments_padding);

        setupToolbar(false, false);

        Intent intent = getIntent();
        String sectionId = intent.getStringExtra("sid");
        // An unknown section id gets a new "flipboard" section, which is added to the session
        // before the item lookup below.
        if (sectionId != null) {
            section = flipboardManager.getUserSession().findSection(sectionId);
            if (section == null) {
                // Create the section when it isn't known yet
                section = new Section(sectionId, null, null, "flipboard", null, false);
                FlipboardManager.getInstance().getUserSession().addSection(section);
            }
        }

        String fromUser = intent.getStringExtra("from_user");
        if (!TextUtils.isEmpty(fromUser)) {
            commentInput.setHint(String.format(getString(StringRes.comment_hint_format), fromUser));
        }
        
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Done action sends. Other actions return false, so they keep their
                // default handling.
                boolean handled = (actionId == EditorInfo.IME_ACTION_DONE);
                if (handled) {
                    submitComment(false);
                }
                return handled;
            }
        });

        String itemId = intent.getStringExtra("item_id_string");
        if (itemId != null && section != null) {
            feedItem = ActivityUtil.resolveItem(feedItem = section.findItem(itemId));
        }
        // Without both the item and the section the activity finishes at once.
        if (feedItem != null && section != null) {
            primaryItem = feedItem.getPrimaryItem();

            // Items with social context use their own service, everything else the flipboard service
            if (feedItem.hasSocialContext() || feedItem.isGoogleReaderItem()) {
                configService = FlipboardManager.getInstance().getConfigService(primaryItem.getService());
            } else {
                configService = FlipboardManager.getInstance().getConfigService("flipboard");
            }

            // The composer appears only if the primary item accepts replies and commenting is on.
            // Otherwise the reply container and send button are both hidden.
            if (primaryItem.getCanReply() && !commentingDisabled) {
                replyContainer.setVisibility(View.VISIBLE);
                resetComposer();
            } else {
                replyContainer.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
            }

            // Created after the composer is reset but before the comments view is bound, which
            // needs it.
            commentState = new MentionSuggester(commentInput);
            commentInput.addMentionWatcher(this, primaryItem.getService(), commentState);

            boolean isPreview = intent.getBooleanExtra("show_preview", false);

            BottomSheetLayout sheetLayout = FlipboardManager.getInstance().isBottomSheetMode() ? (BottomSheetLayout) findViewById(IdRes.bottom_sheet) : null;

            // In bottom-sheet mode the comments view is inflated on its own and shown as the
            // sheet. Otherwise it is already in the layout.
            commentsView = (CommentsView) (FlipboardManager.getInstance().isBottomSheetMode() ? getLayoutInflater().inflate(StringIds.comments_view, sheetLayout, false) : findViewById(IdRes.comments_view));
            commentsView.bind(section, feedItem, fromUser, commentState, isPreview);
            commentsView.setPreviewClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityIntents.openItemComments(CommentsActivity.this, feedItem, "social_card");
                }
            });

            if (sheetLayout != null) {
                // The sheet peeks at two thirds of the screen height, e.g. 1920 px gives 1280 px.
                sheetLayout.setPeekSheetTranslation(BottomSheetUtil.getScreenHeight() * 2 / 3);
                sheetLayout.setShouldDimContentView(true);
                // Hidden at first and faded in by the sheet transformer as the sheet opens.
                sendButton.setAlpha(0f);
                // Showing the sheet waits for a posted runnable, so it runs after the layout is
                // attached.
                sheetLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        sheetLayout.showWithSheetView(commentsView, new BaseViewTransformer() {
                            @Override
                            public void transformView(float offsetY, float maxOffsetY, float peekTranslation,
                                          BottomSheetLayout bottomSheetLayout, View host) {
                                // A hidden reply container is not animated.
                                if (replyContainer.getVisibility() == View.GONE) {
                                    return;
                                }

                                // t is the sheet offset as a fraction of the peek height, clamped
                                // to 0..1. With a container 120 px tall and an offset at half the
                                // peek, t is 0.5, the container sits 60 px low and the button is
                                // at 0.5 alpha.
                                float t = CommonUtils.clamp(offsetY / peekTranslation, 0f, 1f);
                                replyContainer.setTranslationY(replyContainer.getHeight() - replyContainer.getHeight() * t);
                                sendButton.setAlpha(t);
                            }
                        });
                    }
                });
                sheetLayout.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                    @Override
                    public void onSheetStateChanged(BottomSheetLayout.State state) {
                        if (state == BottomSheetLayout.State.HIDDEN) {
                            // Finish once the sheet is hidden
                            finish();
                            // Removed so that a later HIDDEN state does not call finish again.
                            sheetLayout.removeOnSheetStateChangeListener(this);
                        }
                    }
                });
            }

            String navFrom = getIntent().getStringExtra("flipboard_nav_from");

            filterType = (Filter) getIntent().getSerializableExtra("flipboard_filter");

            UsageEvent itemEvent = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, EventAction.social_card_view, section, primaryItem, null, -1);
            itemEvent.set(CommonEventData.nav_from, navFrom);
            if (filterType != null) {
                itemEvent.set(CommonEventData.filter, filterType);
            }
            itemEvent.submit(true);

            // When the input gains focus, anonymous users get a login prompt and non-members of a
            // community get a join prompt. In both cases focus and the keyboard go away, so nobody
            // can type a comment they cannot post.
            commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        User2 account = FlipboardManager.getInstance().getUserSession();
                        Account fbAccount = account.getAccount("flipboard");

                        if (fbAccount != null) {
                            fbAccount.getUserService();
                        }
                        if (account.isAnonymous()) {
                            SocialHelper.INSTANCE.showLoginPrompt(CommentsActivity.this);
                            commentInput.clearFocus();
                            BottomSheetUtil.hideKeyboard(CommentsActivity.this);
                        } else if (section.isCommunity() && !section.getMeta().isMember()) {
                            JoinGroupPrompt.INSTANCE.showJoinPrompt(CommentsActivity.this, section, "social_card");
                            commentInput.clearFocus();
                            BottomSheetUtil.hideKeyboard(CommentsActivity.this);
                        }
                    }
                }
            });

            AccelerateInterpolator interpolator = new AccelerateInterpolator();
            // Reacts only when the text switches between empty and non-empty, so typing does not
            // restart the send button animation. The subscription is bound to this activity.
            RxTextView.textChanges(commentInput)
                    .map(new Function<CharSequence, Boolean>() {
                        @Override
                        public Boolean apply(CharSequence charSequence) {
                            return TextUtils.isEmpty(charSequence);
                        }
                    }).distinctUntilChanged().compose(BindTransformers.forActivity(CommentsActivity.this)).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean isEmpty) {
                    if (isEmpty) {
                        ViewCompat.animate(sendButton).scaleX(0f).scaleY(0f).setDuration(100).setInterpolator(interpolator).setListener(
                                new ViewPropertyAnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(View view) {
                                        // Reset to initial scale so that the scale animation works the second time the button appears
                                        sendButton.setVisibility(View.INVISIBLE);
                                        sendButton.setScaleX(1);
                                        sendButton.setScaleY(1);
                                    }
                                }).start();
                    } else {
                        // Any running shrink is stopped and the scale set to 0, so growth always
                        // starts from zero. The listener is cleared so the hide listener cannot
                        // fire when the grow ends.
                        ViewCompat.animate(sendButton).cancel();
                        sendButton.setScaleX(0);
                        sendButton.setScaleY(0);
                        sendButton.setVisibility(View.VISIBLE);
                        ViewCompat.animate(sendButton).scaleX(1f).scaleY(1f).setDuration(100).setInterpolator(interpolator).setListener(null).start();
                    }
                }
            });

            // This replaces the hidden keyboard state set at the top of onCreate, but only if
            // commenting is on.
            if (intent.getBooleanExtra("show_keyboard", false) && !commentingDisabled) {
                commentInput.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        CommentsView.CachedComment cachedComment = CommentsView.getCommentCache();
        // Restores a draft only when it was saved for this same item.
        if (cachedComment != null && cachedComment.getSocialCardItem().equals(feedItem)) {
            // Restore the item we were replying to.
            commentInput.setText(cachedComment.getComment());
            commentState.setItemReplyingTo(cachedComment.getItemReplyingTo());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Cache the unsent comment and the item being replied to.
        String body = commentInput.getStrippedText();
        CommentsView.CachedComment cachedComment = CommentsView.getCommentCache();
        // One shared cache slot holds the draft. A blank draft clears it, so no stale text comes
        // back later.
        if (!CommonUtils.isBlank(body)) {
            CommentsView.setCommentCache(new CommentsView.CachedComment(feedItem, body, commentState.getItemReplyingTo()));
        } else {
            CommentsView.setCommentCache(null);
        }
    }

    @Override
    protected void applyOrientation() {
        // Bottom-sheet mode keeps the inherited orientation handling. Otherwise the screen follows
        // the user's rotation setting.
        if (FlipboardManager.getInstance().isBottomSheetMode()) {
            super.applyOrientation();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    @Override
    public String getNavName() {
        return "social_card";
    }
}
