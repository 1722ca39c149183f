/*
 * Plays one YouTube video in a section context. onCreate takes the video id from the intent
 * extras, strips any query string and adds the player fragment. The fragment's initialization
 * callback stores the player and loads the video. Player fullscreen changes hide or show the
 * toolbar and switch bottom-sheet fullscreen mode, and that mode is reapplied whenever playback
 * starts. Lifecycle methods resume only what onPause paused, release the player on destroy, and
 * report usage and time spent. On tablets, a two-finger pinch that spreads by no more than 10%
 * closes the activity.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import app.android.util.BottomSheetUtil;
import app.ads2.DebugLogger;
import app.ads2.FlipLog;
import app.ads2.YouTubeAvailability;
import app.res3.AnimResources;
import resources.R;
import app.usage.UsageEvents;
import app.viewhistory.ViewHistoryHelper;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionTimeSpent;
import flipboard.gui.section.SectionViewTracker;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

public class YouTubePlayerActivity extends SectionBaseActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener {
    /**
     * Static logger shared with YouTubeAvailability.
     */
    private static DebugLogger log = YouTubeAvailability.log;

    /**
     * Set only in onInitializationSuccess, and null again after onDestroy, so every use checks for
     * null first.
     */
    private YouTubePlayer player;
    private YouTubePlayerSupportFragment playerFragment;
    /**
     * Kept so a second recoverable failure does not stack another dialog, and so onActivityResult
     * can dismiss it.
     */
    private Dialog recoveryDialog;

    /**
     * the youtube video id which will be played.
     */
    private String videoId;
    private UsageEvent.Filter usageFilter;
    private String navFrom;
    private boolean logUsage;
    /**
     * True only when onPause stopped a playing video, so onResume restarts that playback and never
     * one the user had paused.
     */
    private boolean pausedOnPause;
    /**
     * Last state reported by onFullscreen; the playback listener reads it whenever playing starts.
     */
    boolean fullscreen = false;

    /**
     * Distance when the second finger landed; 0 means no pinch is being tracked.
     */
    private double initialPinchDistance;
    /**
     * Latest distance between the first two pointers, refreshed on every event with two or more
     * pointers.
     */
    private double pinchDistance;

    private FLToolbar toolbar;

    private void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar() {
        // Replaces the toolbar found in onCreate with getToolbar's result; a null result leaves
        // the menu untouched.
        toolbar = getToolbar();

        if (toolbar == null) {
            return;
        }
        toolbar.setNavigationOptions(true, !launchedByFlipboard, null);
        Menu menu = toolbar.getMenu();
        if (currentItem != null) {
            FeedItem target = currentItem.getPrimaryItem();
            boolean openedFromFollowBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
            // Menu targets the item's primary item. The last flag is false when the intent has
            // opened_from_briefing set or when openedFromSeneca is true.
            toolbar.updateMenu(section, target, true, true, currentItem, "detail", !openedFromFollowBriefing && !openedFromSeneca);
        } else {
            // With no current item, the inherited options-menu step is skipped as well.
            return;
        }

        // Runs the inherited options-menu setup on the toolbar's menu after it has been filled.
        super.onCreateOptionsMenu(menu);
    }

    @Override
    public View getRootView() {
        // The same container the player fragment is added into.
        return getContentView().findViewById(R.id.player_container);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Pinch-to-close applies only on tablets; other devices dispatch touches normally.
        if (FlipboardManager.requireInstance().isTabletDevice()) {
            int action = ev.getAction();

            if (ev.getPointerCount() >= 2) {
                // Pythagorean distance between pointers 0 and 1, e.g. dx 120 and dy 160 give 200.
                final float x = Math.abs(ev.getX(0) - ev.getX(1));
                final float y = Math.abs(ev.getY(0) - ev.getY(1));
                pinchDistance = Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0));
            }

            // Captures the starting distance when a second finger goes down.
            if ((ev.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN)
                    || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                initialPinchDistance = pinchDistance;
            }

            // On a lift, a pinch that grew by at most 10% finishes the activity. From a start of
            // 200, ending at 210 (limit 220) finishes, while ending at 250 resets tracking to 0.
            if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                if (initialPinchDistance > 0.0 && pinchDistance <= (initialPinchDistance * 1.1)) {
                    finish();
                    return true;
                } else {
                    initialPinchDistance = 0.0;
                }
            }

            // Multi-finger events are not dispatched to the views, so the player only receives
            // single-finger touches.
            if (ev.getPointerCount() > 1) {
                return false;
            }
            // An IllegalArgumentException during dispatch is logged, and the event is reported as
            // not handled.
            try {
                return super.dispatchTouchEvent(ev);
            } catch (IllegalArgumentException ex) {
                FlipLog.mainLogger.errorThrowable(ex);
            }
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * callback for the initializing the player
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // Keeps the player for the lifecycle methods and registers this activity for fullscreen
        // callbacks before any video loads.
        player = youTubePlayer;
        youTubePlayer.addFullscreenControlFlag(8);
        youTubePlayer.addFullscreenControlFlag(4);
        youTubePlayer.setOnFullscreenListener(YouTubePlayerActivity.this);
        youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPaused() {
                // Do nothing
            }

            @Override
            public void onBuffering(boolean b) {
                // Do nothing
            }

            @Override
            public void onStopped() {
                // Do nothing
            }

            @Override
            public void onPlaying() {
                // Each time playback starts, bottom-sheet mode is set to match the last reported
                // fullscreen state.
                if (fullscreen) {
                    BottomSheetUtil.enterFullscreen(YouTubePlayerActivity.this);
                } else {
                    BottomSheetUtil.exitFullscreen(YouTubePlayerActivity.this);
                }
            }

            @Override
            public void onSeekTo(int i) {
                // Do nothing
            }
        });
        // A restored player keeps its current video, so the video is loaded only on a fresh
        // initialization.
        if (!wasRestored) {
            player.loadVideo(videoId);
        }
    }

    /**
     * callback for when the player enters or leaves fullscreen
     */
    @Override
    public void onFullscreen(boolean b) {
        fullscreen = b;
        // The toolbar is hidden before entering fullscreen and shown only after leaving it.
        if (b) {
            this.hideToolbar();
            BottomSheetUtil.enterFullscreen(YouTubePlayerActivity.this);
        } else {
            BottomSheetUtil.exitFullscreen(YouTubePlayerActivity.this);
            this.showToolbar();
        }
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // Adds the running stretch to the stored active time: 5000 ms stored plus a resume 2000 ms
        // ago reports 7000 ms.
        long totalActiveTime = activeTime;
        if (resumeTime > 0) {
            totalActiveTime += System.currentTimeMillis() - resumeTime;
        }
        Section section = this.section;
        // Time is posted under the section's remote id; without a section, nothing is posted.
        if (section != null) {
            SectionViewTracker.registry.post(new SectionTimeSpent(section.getRemoteId(), totalActiveTime));
        }
        setResult(3, data);
        super.finish();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Only one recovery dialog shows at a time. Its request code 1 brings the user's recovery
        // result back to onActivityResult.
        if (errorReason.isUserRecoverableError()) {
            if (recoveryDialog != null && recoveryDialog.isShowing()) {
                return;
            }
            recoveryDialog = errorReason.getErrorDialog(this, 1);
            recoveryDialog.show();
        } else {
            // Non-recoverable errors show a long toast with the error's name formatted into the
            // message.
            String error = String.format(getString(R.string.error_youtube_player), errorReason.toString());
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onBackNotHandled() {
        // No enter animation, plus the shared exit animation, when back leaves this screen.
        overridePendingTransition(0, AnimResources.exitAnimation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the recovery dialog. The dialog is cleared and the fragment
        // initialized again, which ends in onInitializationSuccess or onInitializationFailure.
        if (requestCode == 1) {
            FlipLog.mainLogger.debug("recovery");
            // Retry initialization if user performed a recovery action
            if (recoveryDialog != null && recoveryDialog.isShowing()) {
                recoveryDialog.dismiss();
            }
            recoveryDialog = null;
            if (playerFragment != null) {
                playerFragment.initialize("YOUR_YOUTUBE_DEVELOPER_KEY", this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.debug("creating YouTubePlayerActivity");
        // SectionBaseActivity.onCreate has already resolved currentItem. With neither an item nor
        // any extras there is nothing to play.
        if (currentItem == null && getIntent().getExtras() == null) {
            finish();
            return;
        }
        configureWindow(true);
        setContentView(R.layout.activity_youtube);
        // Found after setContentView; setupToolbar may replace it with getToolbar's result.
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();

        // get video id from bundle
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("youtube_video_id")) {
            videoId = bundle.getString("youtube_video_id");
        }
        // strip a query string from the video id
        if (videoId != null) {
            // Keeps only the part before the first '?', e.g. abc123?t=30 becomes abc123.
            int apiQueryStart = videoId.indexOf('?');
            if (apiQueryStart >= 0) {
                videoId = videoId.substring(0, apiQueryStart);
            }
        }
        if (videoId == null && currentItem == null) {
            finish();
        }

        // Created once per instance and reused by the recovery retry in onActivityResult.
        if (playerFragment == null) {
            playerFragment = YouTubeAvailability.createRequest(this);
        }

        if (bundle != null) {
            navFrom = bundle.getString("flipboard_nav_from");
            usageFilter = (UsageEvent.Filter) bundle.getSerializable("flipboard_filter");
            logUsage = bundle.getBoolean("log_usage", false);
            // Usage logging is enabled by the log_usage extra and needs a resolved item. The same
            // two conditions make onDestroy report the end of the view.
            if (logUsage && currentItem != null) {
                UsageEvents.logViewItem(currentItem, section, navFrom, null, null, -1, false, usageFilter);
                // insert item into viewHistoryDb
                ViewHistoryHelper.createAndInsertViewHistoryItem(currentItem);
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.player_container, playerFragment);
        // Commits even if state was already saved, instead of throwing.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public String getViewName() {
        return "item_youtube";
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // intentionally saves no state
    }

    @Override
    protected void onDestroy() {
        // Releases the player before the superclass teardown and clears the field, so later
        // lifecycle calls see no player.
        if (player != null) {
            player.release();
            player = null;
        }
        if (logUsage && currentItem != null) {
            // Reports the end of the view with the inherited activeTime, only when logging was
            // enabled in onCreate.
            UsageEvents.itemViewed(currentItem, section, false, 1, 1, activeTime, navFrom, null, false, -1, false, usageFilter);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only playback that onPause stopped, and clears the flag so this happens once
        // per pause.
        if (player != null && pausedOnPause) {
            pausedOnPause = false;
            player.play();
        }
    }

    @Override
    protected void onPause() {
        // An IllegalStateException from the player calls is logged, and super.onPause still runs.
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                    pausedOnPause = true;
                }
            }
        } catch (IllegalStateException e) {
            FlipLog.mainLogger.errorThrowable(e);
        }
        super.onPause();
    }
}
