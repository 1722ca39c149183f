/*
 * Runs the first-launch flow: a horizontal flip view whose page 0 is a cover and whose other pages
 * let a logged-out user pick categories before continuing or signing in. Chosen sections live in a
 * collection held by FlipboardManager. That collection is seeded from preselected config entries
 * and toggled by tile taps, and the continue button is enabled once it holds at least
 * minSelectedSections entries. Page changes, resume and pause emit enter and exit usage events,
 * and eventSubmitted keeps pause and resume quiet once continue or a successful login has been
 * reported. Leaving while first launch is still pending schedules a reminder, which onResume
 * cancels.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.ContextCompat;

import flipboard.service.LoginResult;
import userstate.UserStateHolder;

import adapters.CategoryAdapter;

import flipboard.flip.FlipView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

import kotlin.jvm.functions.Function1;

import app.res3.ColorRes2;
import app.res3.IdRes;

import events.EditionChangedEvent;
import rx.ReferralLinks;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.ads2.FirstLaunch;
import app.ads2.FlipLog;
import app.ads2.LinkOpener;
import app.ads2.SignInFlowHelper;

import kotlin.Unit;

public class FirstLaunchCategoryPickerActivity extends FlipboardActivity {
    private CategoryAdapter pickerAdapter;
    /**
     * Static, so it is shared by every instance. With 1, a single selected section enables
     * continue, and removing the last one disables it again.
     */
    private static int minSelectedSections = 1;
    private FlipView flipView;
    private long lastTapTime = 0L;
    private int pendingCount = 0;
    /**
     * Static flag set by startSignUp and cleared in onResume. onPause reads it to report success 1
     * when the pause comes from opening sign-in rather than from leaving.
     */
    private static boolean loggingIn;

    /**
     * Cleared in each onResume; while false, onDestroy schedules a reminder if first launch has
     * not been marked done.
     */
    private boolean keepReminder;
    /**
     * Page type seen at the last idle scroll state. The scroll listener compares against it to
     * spot a real page change and uses it to label the exit event.
     */
    private PageType lastPageType;

    private String navFrom;
    private String partnerId;
    /**
     * Set once an exit has been reported through continue or login, so onPause and onResume stop
     * emitting their own events; a failed login clears it again.
     */
    private boolean eventSubmitted;


    public enum PageType {
        cover, category_selector
    }

    /**
     * Returns true when the section ends up selected. Example: with [A] selected, tapping A
     * removes it and returns false, size 0 < 1 disables continue; tapping B then adds it and
     * returns true. Membership depends on how FirstRunSection compares for remove.
     */
    private boolean toggleSection(FirstRunSection section) {
        boolean success;
        if (FlipboardManager.requireInstance().getFirstRunSections().remove(section)) {
            success = false;
        } else {
            FlipboardManager.requireInstance().getFirstRunSections().add(section);
            success = true;
        }
        pickerAdapter.setContinueEnabled(FlipboardManager.requireInstance().getFirstRunSections().size() >= minSelectedSections);
        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bails out before any view setup when first launch is already done, so none of the fields
        // below are initialised in that case.
        if (!FlipboardManager.requireInstance().isFirstLaunch()) {
            finish();
            return;
        }
        final ConfigFirstLaunch firstLaunch = UserStateHolder.firstLaunchConfig.get();
        if (firstLaunch == null) {
            FlipLog.mainLogger.error("Exception loading first launch config, can't create a new flipboard now");
            finish();
            return;
        }

        interactive = false;

        // Logged-out users start from a reset account with the state flag set to false; logged-in
        // users keep their account.
        if (!flipboardManager.getCurrentUser().isLoggedIn()) {
            flipboardManager.resetAccount();
            flipboardManager.setStateFlag(false);
        }

        // Selections start from the config's preselected sections, so continue can already be
        // enabled on first display.
        for (FirstRunSection section : firstLaunch.SectionsToChooseFrom) {
            if (section.preselected) {
                FlipboardManager.requireInstance().getFirstRunSections().add(section);
            }
        }

        final Intent intent = getIntent();
        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");

        // The referral link is lengthened on the io scheduler and handled on the main thread.
        // Example: a result arriving 1500 ms after startTime opens the link and finishes this
        // activity; one at 2500 ms is only logged. Errors are dropped and the picker stays.
        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            final long startTime = SystemClock.elapsedRealtime();
            UserStateHolder
                    .linkService
                    .lengthenUrl(ReferralLinks.read(this))
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new EditionChangedEvent<LengthenURLResponse>() {
                        @Override
                        public void onResult(LengthenURLResponse data) {
                            // Skip the referral link when it resolved more than two seconds after the request.
                            if (SystemClock.elapsedRealtime() - startTime > 2000L) {
                                FlipLog.mainLogger.info("FirstLaunchCategoryPickerActivity handle timeout");
                                return;
                            }
                            FlipLog.mainLogger.info("FirstLaunchCategoryPickerActivity handling flipit referral");
                            LinkOpener.openResolvedLink(FirstLaunchCategoryPickerActivity.this, data.result, "firstlaunch", null);
                            FirstLaunchCategoryPickerActivity.this.finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        }

        // Horizontal flipping, with plain placeholder-colored views set as the leading and
        // trailing views.
        flipView = new FlipView(this);
        flipView.setOrientation(FlipView.Orientation.HORIZONTAL);

        View transparentPlaceholder = new View(this);
        transparentPlaceholder.setBackgroundColor(ContextCompat.getColor(this, ColorRes2.placeholderBackground));
        flipView.setLeadingView(transparentPlaceholder, null);

        View transparentPlaceholder2 = new View(this);
        transparentPlaceholder2.setBackgroundColor(ContextCompat.getColor(this, ColorRes2.placeholderBackground));
        flipView.setTrailingView(transparentPlaceholder2, null);

        setFlipView(flipView);

        // Fires on every scroll state but acts only on IDLE and only when the page type changed.
        // Example: flipping from page 0 to page 1 submits exit(cover, success 1) then
        // enter(category_selector); flipping back submits exit(category_selector, success 0) then
        // enter(cover).
        flipView.addScrollStateListener(new Function1<FlipView.ScrollState, Unit>() {
            @Override
            public Unit invoke(FlipView.ScrollState scrollState) {
                if (scrollState == FlipView.ScrollState.IDLE) {
                    PageType pageType = currentPageType();
                    if (lastPageType != pageType) {
                        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
                        usageEvent.set(UsageEvent.CommonEventData.type, lastPageType);
                        if (lastPageType == PageType.category_selector) {
                            usageEvent.set(UsageEvent.CommonEventData.success, 0);
                        } else if (lastPageType == PageType.cover) {
                            usageEvent.set(UsageEvent.CommonEventData.success, 1);
                        }

                        UsageEvent viewUsageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                        viewUsageEvent.set(UsageEvent.CommonEventData.type, pageType);
                        // Each arrival on the cover increments the stored app_view_count and sends
                        // the new value with the enter event.
                        if (PageType.cover == currentPageType()) {
                            int viewCount = FlipboardManager.requireInstance().getPrefs().getInt("app_view_count", 0) + 1;
                            FlipboardManager.requireInstance().getPrefs().edit().putInt("app_view_count", viewCount).apply();
                            viewUsageEvent.set(UsageEvent.CommonEventData.view_count, viewCount);
                        }

                        if (!FlipboardManager.requireInstance().getCurrentUser().isLoggedIn()) {
                            usageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                            viewUsageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                        } else {
                            usageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                            viewUsageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                        }

                        usageEvent.submit();
                        viewUsageEvent.submit();

                        // Updated only after both events are submitted, so further idle states on
                        // the same page type emit nothing.
                        lastPageType = pageType;
                    }
                }
                return Unit.INSTANCE;
            }
        });


        View.OnClickListener onTileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTileClicked(v);
            }
        };

        final View.OnClickListener onContinueClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContinue();
            }
        };

        // The extra is removed after handling, so later reads of this intent do not show the
        // notification again.
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.showReminderNotification();
            intent.removeExtra("extra_from_reminder_notification");
        }

        View.OnClickListener onOtherClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOtherClicked();
            }
        };

        View.OnClickListener onSignInClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSignUp();
            }
        };
        pickerAdapter = new CategoryAdapter(this, firstLaunch, onSignInClickListener, onContinueClickListener, onTileClickListener, onOtherClickListener);
        flipView.setAdapter(pickerAdapter);
        int startPage;
        // A saved flip position takes precedence over the intent extra. The extra's default of -1
        // skips flipTo and leaves the view on page 0.
        if (savedInstanceState != null) {
            startPage = savedInstanceState.getInt("flip_position");
        } else {
            startPage = intent.getIntExtra("extra_first_launch_start_page", -1);
        }
        if (startPage >= 0) {
            flipView.flipTo(startPage, false);
        }
        // Reflects the preselected sections added above before any tap happens.
        pickerAdapter.setContinueEnabled(FlipboardManager.requireInstance().getFirstRunSections().size() >= minSelectedSections);

        setContentView(flipView);
        // Taken after any flipTo, so the scroll listener compares against the restored page rather
        // than page 0.
        lastPageType = currentPageType();
    }

    /**
     * Only index 0 counts as the cover; every other index is reported as the category selector.
     */
    public final PageType currentPageType() {
        return flipView.getCurrentPageIndex() == 0 ? PageType.cover : PageType.category_selector;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!keepReminder && FlipboardManager.requireInstance().isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reported only for logged-out users and only when no exit was submitted yet. The success
        // value tells a pause caused by sign-in apart from plain leaving.
        boolean newUser = !FlipboardManager.requireInstance().getCurrentUser().isLoggedIn();
        if (!eventSubmitted && newUser) {
            UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
            usageEvent.set(UsageEvent.CommonEventData.partner_id, partnerId);
            usageEvent.set(UsageEvent.CommonEventData.type, currentPageType());
            if (!loggingIn) {
                usageEvent.set(UsageEvent.CommonEventData.success, 0);
            } else {
                usageEvent.set(UsageEvent.CommonEventData.success, 1);
            }
            usageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user).submit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pending reminder alarm is cancelled and both flags reset, so a return from sign-in
        // or from another screen starts from a clean state.
        SignInFlowHelper.handleIntentDialogs(this);
        FirstLaunchReminderReceiver.cancelAlarm(this);
        keepReminder = false;
        loggingIn = false;

        PageType pageType = currentPageType();
        boolean newUser = !FlipboardManager.requireInstance().getCurrentUser().isLoggedIn();
        // Enter is reported for logged-out users on the cover, or for anyone on the category
        // selector; only the cover case bumps app_view_count.
        if (!eventSubmitted && (newUser && PageType.cover == pageType || PageType.category_selector == pageType)) {
            UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
            usageEvent.set(UsageEvent.CommonEventData.partner_id, partnerId);
            usageEvent.set(UsageEvent.CommonEventData.type, pageType);
            if (newUser && PageType.cover == pageType) {
                int viewCount = prefs.getInt("app_view_count", 0) + 1;
                prefs.edit().putInt("app_view_count", viewCount).apply();
                usageEvent.set(UsageEvent.CommonEventData.view_count, viewCount);
            }
            if (newUser) {
                usageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
            } else {
                usageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
            }
            usageEvent.submit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate as the start page when the activity is recreated.
        savedInstanceState.putInt("flip_position", flipView.getCurrentPageIndex());
    }

    public void onTileClicked(View view) {
        // The tile's tag must hold its FirstRunSection; the tile is then rebound to show the new
        // selection state.
        FirstRunSection section = (FirstRunSection) view.getTag();
        boolean selected = toggleSection(section);
        SelectCategoriesGrid.bindCategoryView(this, view, (FLStaticTextView) view.findViewById(IdRes.tileTitle), section, selected);
    }

    public void onOtherClicked() {
    }

    /**
     * The exit event is submitted as new_user and eventSubmitted is set before branching. When the
     * mode flag is true, first launch starts directly; otherwise login opens with request code
     * 1337 and reports back through loginResultListener.
     */
    public void onContinue() {
        submitExitEvent(false);
        if (FlipboardManager.requireInstance().getModeFlag()) {
            FirstLaunch.startFirstLaunch(this);
        } else {
            AccountLoginActivity.startForResult(this, "firstlaunch", null, false, true, false, false, false, 1337, loginResultListener);
        }
    }

    private void submitExitEvent(boolean existingAccount) {
        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
        usageEvent.set(UsageEvent.CommonEventData.partner_id, partnerId);
        usageEvent.set(UsageEvent.CommonEventData.type, PageType.category_selector);
        if (existingAccount) {
            usageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
        } else {
            usageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
        }
        usageEvent.set(UsageEvent.CommonEventData.success, 1);
        usageEvent.submit();
        eventSubmitted = true;
    }

    @Override
    public String getReportSource() {
        return "firstlaunch";
    }

    /**
     * On success eventSubmitted stays true so pause and resume do not double-report. Logging into
     * an existing account marks first launch done, clears the state flag and the stored redirect
     * key, and restarts LaunchActivity in a fresh task. A newly created account continues first
     * launch through a posted runnable. On failure eventSubmitted is cleared so this screen
     * reports its events again.
     */
    private Function1<LoginResult, Unit> loginResultListener = new Function1<LoginResult, Unit>() {
        @Override
        public Unit invoke(LoginResult result) {
            if (result.isSuccessful()) {
                eventSubmitted = true;
                if (result.getLoggedInToExistingAccount()) {
                    FlipboardManager.requireInstance().markFirstLaunchDone();
                    FlipboardManager.requireInstance().setStateFlag(false);
                    FlipboardManager.requireInstance().getPrefs().edit().remove("key_playstore_flipit_redirect").apply();
                    Intent i = LaunchActivity.createIntent(FirstLaunchCategoryPickerActivity.this, "firstlaunch");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("from_first_launch", true);
                    startActivity(i);
                } else {
                    // start first launch without submitting the exit event.
                    FlipboardManager.requireInstance().postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            FirstLaunch.startFirstLaunch(FirstLaunchCategoryPickerActivity.this);
                        }
                    });
                }
            } else {
                eventSubmitted = false;
            }
            return null;
        }
    };

    /**
     * loggingIn is set before the login activity opens, so the onPause it triggers reports success
     * 1. The saved bundle is cleared first, and the same request code and listener as onContinue
     * are used.
     */
    public void startSignUp() {
        loggingIn = true;
        FlipboardManager.requireInstance().setSavedBundle(null);
        AccountLoginActivity.startForResult(FirstLaunchCategoryPickerActivity.this, "firstlaunch", null, true, true, false, false, false, 1337, loginResultListener);
    }
}
