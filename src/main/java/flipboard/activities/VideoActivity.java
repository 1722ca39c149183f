/*
 * Full-screen video player that reads a video URL, section, feed item and ad data from its
 * launching intent, then builds a player, a control overlay, an optional ad overlay, a playlist
 * list and a busy spinner. Playback is set up in onResume and again whenever the sync event stream
 * reports Online. The MediaPlayer callbacks for prepared, size changed, completion and error fit
 * the video to the display shape, fire ad progress metrics and set completionPercent. The fields
 * completionPercent, playedToEnd, resumePosition and firedImpressions are shared by these
 * callbacks and by the controller adapter. On finish the activity returns the seek position, a
 * completion flag and the impression flags with result code 3.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ads.VastUtilsKt;
import app.ads.VideoAdSession;

import flipboard.gui.FLBusyView;
import flipboard.gui.FLTextView;
import flipboard.gui.VideoControlView;
import flipboard.gui.VideoPlayerView;
import flipboard.gui.board.AdHelper;
import flipboard.gui.section.SectionTimeSpent;
import flipboard.gui.section.SectionViewTracker;
import flipboard.io.Online;
import flipboard.io.SealedBase;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.ActivityUtil;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import app.viewhistory.ViewHistoryHelper;

import rx.BindTransformers;

import io.reactivex.rxjava3.functions.Consumer;

import app.res3.AnimResources;
import res.ColorIds;
import res.DimenIds;
import app.res3.IdRes;
import res.LayoutIds;

import app.android.util.BottomSheetUtil;
import app.android.util.ColorUtils;

import app.usage.UsageEvents;

import app.ads2.FlipLog;
import app.ads2.VideoActivityLauncher;

/**
 * Acts as its own MediaPlayer completion, error, prepared and video-size listener, and as the
 * click listener of the player view; onCreate wires the player to it.
 */
public class VideoActivity extends FlipboardActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener,
		MediaPlayer.OnVideoSizeChangedListener {

	private static final FlipLog log = FlipLog.create("video");

	/**
	 * Control overlay built in onCreate with a PlayerController that forwards to videoView; it
	 * stays null if onCreate returned early for a missing intent.
	 */
	VideoControlView mediaController;
	VideoPlayerView videoView;
	private View adOverlay;

	/**
	 * reportPlaybackUsage submits an event only when this equals "type_h264".
	 */
	private String videoType;
	/**
	 * Last known video size, from onPrepared or onVideoSizeChanged; onConfigurationChanged passes
	 * it to setVideoSize again for the new display shape.
	 */
	private int videoWidth;
	private int videoHeight;
	/**
	 * Picks the fullscreen orientation: enterFullscreen locks sensor portrait when true and sensor
	 * landscape otherwise, and isFullscreen checks against the same choice.
	 */
	private boolean isPortrait;
	private FLBusyView busyView;
	/**
	 * Set at the end of a startPlayback call that threw nothing; onResume calls finish on a later
	 * resume while it is still false.
	 */
	private boolean videoReady;
	private AudioManager.OnAudioFocusChangeListener audioFocusListener;

	private String videoUrl;
	private String articleUrl;
	/**
	 * Milliseconds to seek to on the next startPlayback, with -1 meaning no resume; it is set from
	 * the intent, on saving state and before an ad click-through.
	 */
	private int resumePosition;
	private boolean firstResume = true;
	/**
	 * Becomes true in onPrepared; finish logs the timed ad metric only after this.
	 */
	private boolean prepared = false;
	private FeedItem feedItem;
	private AdMetricValues adMetricValues;
	/**
	 * Milestone flags shared with every AdHelper progress call and returned in the result intent,
	 * so a later launch can pass them back as video_fired_imp.
	 */
	private boolean[] firedImpressions = new boolean[5];
	private String navFrom;
	private boolean logUsage;
	private String sectionId;
	private Section section;
	private UsageEvent.Filter usageFilter;
	// Flint stuff
	private Ad flintAd = null;
	private Vast vast = null;
	/**
	 * Set in onPrepared; reportPlaybackUsage subtracts it from the current time to get time_spent.
	 */
	private long playbackStartTime;
	/**
	 * Blocks repeated playback events from dismiss, back, pause and new intents; onPrepared clears
	 * it for the next playback.
	 */
	private boolean usageReported = false;
	/**
	 * -1 means not yet known, 100 is set by onCompletion and 0 by onError. startPlayback shows the
	 * busy view only while it is -1, and reportPlaybackUsage derives it from position in that
	 * case.
	 */
	private int completionPercent = -1;
	/**
	 * Duration in milliseconds from onPrepared; stays 0 until then, which reportPlaybackUsage
	 * checks before dividing.
	 */
	private int duration = 0;
	/**
	 * Makes the controller report the full duration as the position after completion; start clears
	 * it, and a seek sets it only when the target equals the duration.
	 */
	private boolean playedToEnd = false;
	/**
	 * Viewability session for ads with verification scripts; replaced on each startPlayback and
	 * finished in finish.
	 */
	private VideoAdSession viewabilitySession = null;
	/**
	 * Mark an orientation locked from the control view. The orientation listener clears each flag
	 * once the device turns to match it, and while either flag is set it does not hand orientation
	 * back to the user.
	 */
	private boolean requestedPortrait = false;
	private boolean requestedLandscape = false;
	/**
	 * Passed to every ad metric call; loadIntent keeps the current value when the intent lacks the
	 * extra.
	 */
	private boolean openedFromBriefing = false;
	private VideoPlaylistController playlistController;
	private OrientationEventListener myOrientationEventListener;

	/**
	 * Reports playback usage before finishing so the event goes out while the player still has its
	 * position; used after an ad completes and after an error.
	 */
	private void dismiss() {
		log.debug("VideoActivity dismiss");

		reportPlaybackUsage();
		finish();
	}

	/**
	 * @return One of Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE or
	 * Configuration.ORIENTATION_SQUARE, based on the size of the default display.
	 */
	@SuppressWarnings("deprecation")
	private int currentOrientation() {

		final Display display = getWindowManager().getDefaultDisplay();
		final Point point = new Point();
		display.getSize(point);
		final int orientation;
		// Compares the display size, e.g. 1080 by 2340 gives x < y and so portrait, while 2340 by
		// 1080 gives landscape.
		if (point.x == point.y) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else if (point.x < point.y) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		return orientation;
	}

	/**
	 * Fills the per-video fields from an intent; onCreate and onNewIntent both call it, so intent
	 * defaults such as -1, false and null replace values left from the previous video.
	 */
	private void loadIntent(Intent intent) {
		videoUrl = intent.getStringExtra("video_url");
		videoType = intent.getStringExtra("video_type");
		isPortrait = intent.getBooleanExtra("extra_is_portrait", false);
		resumePosition = intent.getIntExtra("vast_resume_position", -1);
		sectionId = intent.getStringExtra("extra_section_id");
		// Defaults to the current value, so an intent without this extra keeps the earlier
		// setting.
		openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing);
		if (sectionId != null) {
			// Looks the section up among the current user's sections; when absent, a bare Section
			// holding only the remote id is made and added to the user so item lookups and time
			// tracking have a target.
			section = FlipboardManager.requireInstance().getCurrentUser().findSectionByRemoteId(sectionId);
			if (section == null) {
				section = new Section(sectionId, null, null, null, null, false);
				flipboardManager.getCurrentUser().addSection(section);
			}
		}

		// finish() does not leave this method, so the remaining extras are still read.
		if (videoUrl == null) {
			log.error("No URL given");
			finish();
		}

		String itemID = intent.getStringExtra("feed_item_id");
		// feedItem is assigned only when both an item id and a section are present, and is then
		// passed through ActivityUtil.resolveItem.
		if (itemID != null && section != null) {
			feedItem = section.findItem(itemID);
			feedItem = ActivityUtil.resolveItem(feedItem);
		}

		// Vast check
		if (feedItem != null) {
			vast = feedItem.getVAST();
			flintAd = feedItem.getFlintAd();
		}
		adMetricValues = intent.getParcelableExtra("impressionValues");
		// A missing extra yields a fresh array of five false flags.
		firedImpressions = intent.getBooleanArrayExtra("video_fired_imp");
		if (firedImpressions == null) firedImpressions = new boolean[5];

		articleUrl = intent.getStringExtra("article_url");
		navFrom = intent.getStringExtra("flipboard_nav_from");
		usageFilter = (UsageEvent.Filter) intent.getSerializableExtra("flipboard_filter");
		logUsage = intent.getBooleanExtra("log_usage", false);
	}

	/**
	 * Points the player at the URI, seeks to a resume point, restarts the viewability session for
	 * ads with verification scripts and requests audio focus. Runs on every resume and on each
	 * Online event; an exception is logged and leaves videoReady unchanged.
	 */
	private void startPlayback(Uri videoUri) {
		if (completionPercent == -1) {
			// Show busy view
			busyView.setVisibility(View.VISIBLE);
		}

		try {
			videoView.setVideoURI(videoUri);
			Intent intent = getIntent();
			int bundle_resume = -1;
			// vast_seek_to holds a position an earlier instance returned from finish.
			// resumePosition wins over it, and a bundled 0 is skipped; e.g. resumePosition -1 with
			// vast_seek_to 12000 seeks to 12000 ms.
			if (intent != null) bundle_resume = intent.getIntExtra("vast_seek_to", -1);

			// Resume if we've been before
			if (resumePosition >= 0) videoView.seekTo(resumePosition);
			else if (bundle_resume > 0) videoView.seekTo(bundle_resume);

			// Viewability impressions
			if (flintAd != null && flintAd.vendor_verification_scripts != null) {
				// Ends the session from an earlier call before creating a new one, because this
				// method runs on every resume.
				if (viewabilitySession != null) {
					viewabilitySession.finish();
				}
				viewabilitySession = VideoAdSession.VideoFactory.create(getContentView(), this, flintAd.vendor_verification_scripts);
				if (vast != null) {
					// For VAST ads the session is told the video is loaded once buffering reports
					// 100 percent.
					videoView.setBufferingUpdateCallback(new VideoPlayerView.BufferingListener() {
						@Override
						public void onBuffer(int bufferingPercentage) {
							if (bufferingPercentage >= 100 && viewabilitySession != null) {
								viewabilitySession.loadVideo(true);
							}
						}
					});
				}
				viewabilitySession.start();
			}

			// Audio focus
			AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Requests music-stream focus with a kept listener object so onCompletion and onPause
			// can abandon the same request.
			if (audio != null) {
				audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange) {
					}
				};
				audio.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			}
			videoReady = true;
		} catch (Exception e) {
			log.errorThrowable(e);
		}
	}

	/**
	 * The ad overlay sits below the video; it is shown only in portrait and removed from layout
	 * with GONE for landscape or square.
	 */
	private void updateVastVisibility(int orientation) {
		if (adOverlay != null) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				adOverlay.setVisibility(View.VISIBLE);
			} else {
				adOverlay.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Logs watched and active time and, when usage logging is on, sends an item-viewed event using
	 * the player's total watched time; runs on destroy and before a new intent replaces the item.
	 */
	private void reportPlaybackTimes() {
		log.debug("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", videoView.getTotalWatchedTime());
		log.debug("VideoActivity activeTime: %s seconds", activeTime/1000.0);
		log.debug("VideoActivity: now-lastActivityTime (sec): %s ", (System.currentTimeMillis() - resumeTime)/1000.0);


		if (logUsage && feedItem != null) {
			UsageEvents.itemViewed(feedItem, section, false, 1, 1, videoView.getTotalWatchedTime(), null, null, false, -1, false, usageFilter);
		}
	}

	/**
	 * Sends at most one playback event per prepared playback, and only for type_h264 videos, with
	 * section, URL, nav source, completion percent and time spent.
	 */
	void reportPlaybackUsage() {
		if ("type_h264".equals(videoType) && !usageReported) {
			usageReported = true;
			long time_spent = System.currentTimeMillis() - playbackStartTime;
			if (completionPercent == -1) {
				// Derives completion from position when neither completion nor error set it; e.g.
				// 30000 ms into a 120000 ms video gives 30000 * 100 / 120000 = 25. A zero duration
				// gives 0 instead of dividing by zero.
				completionPercent = duration == 0 ? 0 : videoView.getCurrentPosition() * 100 / duration;
			}

			UsageEvent event = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
			event.set(UsageEvent.CommonEventData.section_id, sectionId)
					.set(UsageEvent.CommonEventData.url, articleUrl)
					.set(UsageEvent.CommonEventData.nav_from, navFrom)
					.set(UsageEvent.CommonEventData.success, completionPercent)
					.set(UsageEvent.CommonEventData.time_spent, time_spent);
			if (feedItem != null) event.set(UsageEvent.CommonEventData.server_properties, feedItem.findAdditionalUsage()).set(UsageEvent.CommonEventData.item_partner_id, feedItem.getArticlePartnerID());
			if (usageFilter != null) event.set(UsageEvent.CommonEventData.filter, usageFilter);
			event.submit();
		}
	}

	/**
	 * Logs ad watch time, posts section time spent, ends the viewability session and returns
	 * position, completion flag and impression flags as result code 3 before the exit animation.
	 */
	@Override
	public void finish() {
		if (prepared && adMetricValues != null) {
			long currentPosition;
			currentPosition = videoView.getTotalWatchedTime();
			AdManager.logTimedAdMetric(adMetricValues.getPlayback_duration(), currentPosition, null, false, null, openedFromBriefing);
		}

		Intent intent = new Intent();

		// Adds the current foreground stretch when resumeTime is set; e.g. activeTime 40000 and a
		// resume 5000 ms ago gives 45000.
		long time = activeTime;
		if (resumeTime > 0) time += System.currentTimeMillis() - resumeTime;
		if (section != null) SectionViewTracker.registry.post(new SectionTimeSpent(section.getRemoteId(), time));

		// videoView is null when onCreate returned early, and then position and completion are
		// left out of the result.
		if (videoView != null) {
			intent.putExtra("vast_seek_to", videoView.getCurrentPosition());
			// Completion counts only when completionPercent is exactly 100, which only
			// onCompletion sets.
			intent.putExtra("result_data_playback_completed", completionPercent == 100);
		}

		if (viewabilitySession != null) {
			viewabilitySession.finish();
		}
		viewabilitySession = null;
		intent.putExtra("video_fired_imp", firedImpressions);
		setResult(3, intent);

		super.finish();
		overridePendingTransition(0, AnimResources.video_exit);
	}

	@Override
	public void applyOrientation() {
		// SCREEN_ORIENTATION_USER is also what the orientation listener restores after a manual
		// lock has been matched.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Start or resume playback once the status stream reports ready
		if (videoUrl != null) {
			// The subscription is bound to this activity's lifecycle; each Online event starts
			// playback again or resumes the player.
			FlipboardManager.requireInstance().getSyncManager().events().compose(BindTransformers.forActivity(this))
					.subscribe(new Consumer<SealedBase>() {
						@Override
						public void accept(SealedBase b) {
							if (b instanceof Online) {
								// A position of 0 or less means nothing has played, so the URI is
								// set again instead of just resuming.
								if (videoView.getCurrentPosition() <= 0) {
									startPlayback(Uri.parse(videoUrl));
								} else {
									videoView.start();
								}
							}
						}
					});
		}
	}

	@Override
	public void onBackPressed() {
		log.debug("VideoActivity onPause");

		// Logs the collapse metric only when the item carries video info with metric values, then
		// notifies the viewability session and reports usage before the default back handling.
		if (feedItem != null && feedItem.getVideoInfo() != null && feedItem.getVideoInfo().metric_values != null) {
			AdManager.logBasicAdMetric(feedItem.getVideoInfo().metric_values.getCollapse(), flintAd, true, openedFromBriefing);
		}
		if (viewabilitySession != null) {
			viewabilitySession.collapsePlayer();
		}

		reportPlaybackUsage();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Clicks during an ongoing touch are ignored; controls are shown only while the activity
		// is resumed and not finishing.
		if (flipboardManager.isTouchingScreen()) {
			return;
		}

		if (mediaController != null) {
			if (getResumed() && !isFinishing()) {
				mediaController.showControls();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Releases audio focus, fires the 100 percent progress metric with the player's duration
		// and marks completion; ads then close the activity, while other videos show the controls.
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audio != null && audioFocusListener != null) {
			audio.abandonAudioFocus(audioFocusListener);
		}
		// Manually fire progress metrics here, not based on updates
		AdHelper.fireVideoProgressMetrics(feedItem, 100, adMetricValues, viewabilitySession, mp.getDuration(), this,
				VastUtilsKt.getTrackingEvents(vast), firedImpressions, true, openedFromBriefing);
		completionPercent = 100;
		playedToEnd = true;
		if (flintAd != null) {
			dismiss();
		} else {
			mediaController.showControls();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Relayouts the content, then refits the video to the new display shape with the stored
		// size and toggles the ad overlay for that orientation.
		View contentView = getContentView();
		if (contentView != null) {
			contentView.requestLayout();
			contentView.invalidate();
		}
		if (videoView != null) {
			int orientation = currentOrientation();
			videoView.setVideoSize(videoWidth, videoHeight, orientation);
			updateVastVisibility(orientation);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the view tree in order: player, control overlay over the player, optional ad
		// overlay below it, playlist list in the container's parent, and a centered busy view.
		// Playback starts later, in onResume.
		log.debug("VideoActivity onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		interactive = false;

		Intent intent = getIntent();
		// Without an intent no views are built, and videoView and mediaController stay null.
		if (intent == null) {
			return;
		}
		loadIntent(intent);

		if (logUsage && feedItem != null) {
			UsageEvents.logViewItem(feedItem, section, navFrom, null, null, -1, false, usageFilter);
			ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem);
		}

		setContentView(LayoutIds.video_activity);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(IdRes.video_container);
		relativeLayout.setBackgroundColor(ContextCompat.getColor(this, ColorIds.video_background));

		// VideoPlayerView
		RelativeLayout.LayoutParams vvLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		vvLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Tapping the player toggles the controls while the activity is resumed; progress
		// callbacks pass the player duration and the shared firedImpressions array to AdHelper.
		videoView = new VideoPlayerView(this, new VideoPlayerView.TouchListener() {
			@Override
			public void onTouch() {
				if (getResumed() && !isFinishing()) {
					if (mediaController.isControlsVisible()) {
						mediaController.hideControls();
					} else {
						mediaController.showControls();
					}
				}
			}
		}, new VideoPlayerView.ProgressListener() {
			@Override
			public void onProgress(int progress) {
				AdHelper.fireVideoProgressMetrics(feedItem, progress, adMetricValues, viewabilitySession, videoView.getDuration(), VideoActivity.this, VastUtilsKt.getTrackingEvents(vast), firedImpressions, true, openedFromBriefing);
			}
		});
		relativeLayout.addView(videoView, vvLayoutParams);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnClickListener(this);
		// A generated id lets the control view and ad overlay position themselves relative to the
		// player.
		videoView.setId(View.generateViewId());

		// VideoControlView
		mediaController = new VideoControlView(this, new VideoControlView.PlayerController() {
			@Override
			public boolean hasPrevious() {
				if (section != null && feedItem != null) {
					FeedItem prev = section.findPreviousItemOfType(feedItem, "video");
					// A neighbour counts only when it has a video URL, so hasPrevious can be false
					// even when an item of type "video" exists.
					return prev != null && prev.getVideoUrl() != null;
				} else {
					return false;
				}
			}

			@Override
			public void enterFullscreen() {
				if (isPortrait) {
					requestedPortrait = true;
					requestedLandscape = false;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				} else {
					requestedPortrait = false;
					requestedLandscape = true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			}

			@Override
			public boolean isFullscreen() {
				int derp = currentOrientation();
				// A square display matches neither case, so it never counts as fullscreen.
				return isPortrait ? derp == Configuration.ORIENTATION_PORTRAIT : derp == Configuration.ORIENTATION_LANDSCAPE;
			}

			@Override
			public FeedItem getNextItem() {
				return section != null && feedItem != null ? section.findNextItemOfType(feedItem, "video") : null;
			}

			@Override
			public boolean hasNext() {
				if (section != null && feedItem != null) {
					FeedItem next = section.findNextItemOfType(feedItem, "video");
					return next != null && next.getVideoUrl() != null;
				} else {
					return false;
				}
			}

			@Override
			public boolean isPlaylist() {
				return feedItem != null && feedItem.isVideo() && section != null && section.getMeta().getVideoIcon();
			}

			@Override
			public void exitFullscreen() {
				// Locks to portrait whatever isPortrait says and marks it for the orientation
				// listener.
				requestedPortrait = true;
				requestedLandscape = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}

			@Override
			public int getBufferPercentage() {
				return videoView.getBufferPercentage();
			}

			@Override
			public int getCurrentPosition() {
				// After completion the duration is reported instead of the player's position.
				return playedToEnd ? videoView.getDuration() : videoView.getCurrentPosition();
			}

			@Override
			public int getDuration() {
				return videoView.getDuration();
			}

			@Override
			public boolean isPlaying() {
				return videoView.isPlaying();
			}

			@Override
			public void scrubBackward() {
				AdHelper.fireRewindMetrics(adMetricValues, flintAd, openedFromBriefing);
			}

			@Override
			public void next() {
				if (section != null && feedItem != null) {
					FeedItem nextItem = section.findNextItemOfType(feedItem, "video");
					if (nextItem != null) {
						// Launches a player for the next video in the same section with the same
						// nav source; nothing happens when there is no next item.
						VideoActivityLauncher.launch(VideoActivity.this, sectionId, null, nextItem.getIdString(), nextItem, nextItem.getVideoUrl(), navFrom, true, true, null, null);
					}
				}
			}

			@Override
			public void pause() {
				videoView.pause();
				if (viewabilitySession != null) {
					viewabilitySession.pause();
				}
				AdHelper.firePauseMetrics(adMetricValues, flintAd, VastUtilsKt.getTrackingEvents(vast), openedFromBriefing);
			}

			@Override
			public void previous() {
				if (section != null && feedItem != null) {
					FeedItem prevItem = section.findPreviousItemOfType(feedItem, "video");
					if (prevItem != null) {
						VideoActivityLauncher.launch(VideoActivity.this, sectionId, null, prevItem.getIdString(), prevItem, prevItem.getVideoUrl(), navFrom, true, true, null, null);
					}
				}
			}

			@Override
			public void seekTo(int pos) {
				// Seeking exactly to the duration counts as played to the end; any other target
				// clears it.
				playedToEnd = pos == videoView.getDuration();
				videoView.seekTo(pos);
			}

			@Override
			public void start() {
				// Clears the end flag, resumes the viewability session and logs the resume ad
				// metric when metric values exist.
				playedToEnd = false;
				videoView.start();
				if (viewabilitySession != null) {
					viewabilitySession.resume();
				}
				if (adMetricValues != null) {
					AdManager.logBasicAdMetric(adMetricValues.getResume(), flintAd, true, openedFromBriefing);
				}
			}
		});
		mediaController.bindListeners();

		// Set controller position
		RelativeLayout.LayoutParams mcLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Aligning all four edges to the player makes the controls cover exactly the player's
		// bounds.
		mcLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
		mcLayoutParams.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
		mcLayoutParams.addRule(RelativeLayout.ALIGN_START, videoView.getId());
		mcLayoutParams.addRule(RelativeLayout.ALIGN_END, videoView.getId());
		relativeLayout.addView(mediaController, mcLayoutParams);

		// Vast overlay buttons
		if (feedItem != null && feedItem.isVast()) {
			// Starts INVISIBLE; updateVastVisibility shows it once the video is prepared and the
			// display is portrait.
			adOverlay = getLayoutInflater().inflate(LayoutIds.video_ad_overlay, null);
			adOverlay.setVisibility(View.INVISIBLE);
			FLTextView proceedButton = (FLTextView) adOverlay.findViewById(IdRes.vast_cta_button);
			FLTextView disclaimerText = (FLTextView) adOverlay.findViewById(IdRes.vast_reason);
			TextView captionText = (TextView) adOverlay.findViewById(IdRes.vast_caption);
			RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// A missing reason or empty text hides the disclaimer but keeps its space, since
			// INVISIBLE still takes part in layout.
			String reason = feedItem.getReason() != null ? feedItem.getReason().getText() : "";
			if (TextUtils.isEmpty(reason)) {
				disclaimerText.setVisibility(View.INVISIBLE);
			} else {
				disclaimerText.setText(reason);
			}

			BottomSheetUtil.setFormattedText(captionText, feedItem.getCaption());

			String cta = feedItem.getCta_text();
			if (TextUtils.isEmpty(cta)) {
				proceedButton.setVisibility(View.INVISIBLE);
			} else {
				proceedButton.setText(cta);
				proceedButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (flintAd != null) {
							// Stores the current position so the next startPlayback, on coming
							// back from the click-through, seeks back to it.
							resumePosition = videoView.getCurrentPosition();
							AdManager.logAdClick(feedItem.getClickValue(), VastUtilsKt.getClickTrackingUrls(vast), flintAd, openedFromBriefing);
							AdManager.handleAdClick(VideoActivity.this, section, flintAd, VastUtilsKt.getClickThroughUrl(vast));
						}
					}
				});
			}

			// Layout after videoview, auto-adjusting to full width
			adLayoutParams.addRule(RelativeLayout.BELOW, videoView.getId());
			relativeLayout.addView(adOverlay, adLayoutParams);
		}

		// More videos from the section (or the one given for them), below the player
		if (section != null && feedItem != null) {
			// An explicit more-videos section id is resolved like the main section, but a missing
			// one is not added to the user.
			String moreVideosSectionId = intent.getStringExtra("more_videos_section_id");
			Section moreVideosSection = null;
			if (moreVideosSectionId != null) {
				moreVideosSection = flipboardManager.getCurrentUser().findSectionByRemoteId(moreVideosSectionId);
				if (moreVideosSection == null) moreVideosSection = new Section(moreVideosSectionId, null, null, null, null, false);
			}
			playlistController = new VideoPlaylistController(this, section, moreVideosSection, navFrom, feedItem);
			((ViewGroup) relativeLayout.getParent()).addView(playlistController.getRecyclerView());
			playlistController.subscribe();
		}

		// Busy view set to center
		busyView = new FLBusyView(this);
		int busyViewSize = getResources().getDimensionPixelSize(DimenIds.busy_view_size);
		RelativeLayout.LayoutParams busyLayoutParams = new RelativeLayout.LayoutParams(busyViewSize, busyViewSize);
		busyLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		busyView.getIndeterminateDrawable().setColorFilter(ColorUtils.colorFilterFor(Color.WHITE));
		relativeLayout.addView(busyView, busyLayoutParams);

		// Release a manually requested orientation once the device is rotated to match it
		myOrientationEventListener = new OrientationEventListener(VideoActivity.this) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Read on every event; 1 means auto-rotate is on, and the default 0 treats a
				// missing setting as off.
				boolean autoRotateOn = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
				if (autoRotateOn && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER) {
					// Readings within 5 degrees of 0 or 180 count as portrait and within 5 of 90
					// or 270 as landscape; others are ignored. E.g. after a landscape lock, 92
					// clears requestedLandscape, and a later 88 finds no flag set and restores
					// USER.
					if (Math.abs(orientation) < 5 || Math.abs(orientation - 180) < 5) {
						if (requestedPortrait) {
							requestedPortrait = false;
						} else if (!requestedLandscape) {
							// Rotate to user-natural orientation
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
						}
					} else if (Math.abs(orientation - 90) < 5 || Math.abs(orientation - 270) < 5) {
						if (requestedLandscape) {
							requestedLandscape = false;
						} else if (!requestedPortrait) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
						}
					}
				}
			}
		};
		myOrientationEventListener.enable();
	}

	@Override
	public void onDestroy() {
		// Hides the controls, sends the item-viewed time report, stops the playlist subscription
		// and disables the orientation listener before the base teardown.
		if (mediaController != null && mediaController.isControlsVisible()) {
			mediaController.hideControls();
		}
		reportPlaybackTimes();
		if (playlistController != null) playlistController.unsubscribe();
		if (myOrientationEventListener != null) myOrientationEventListener.disable();
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Sets completion to 0 so usage does not derive it from position, then closes; returning
		// true tells MediaPlayer the error is handled, so no completion callback follows.
		log.error("Error playing video ad: %d, %d", what, extra);
		completionPercent = 0;
		dismiss();
		return true;
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		setIntent(newIntent);

		log.debug("VideoActivity onNewIntent");
		fragmentsResumed = true;
		reportPlaybackUsage();
		reportPlaybackTimes();
		completionPercent = -1;
		loadIntent(newIntent);
		if (playlistController != null) playlistController.setCurrentItem(feedItem);
		if (logUsage && feedItem != null) {
			UsageEvents.logViewItem(feedItem, section, navFrom, null, null, -1, false, usageFilter);
			ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem);
		}
	}

	@Override
	protected void onPause() {
		// Abandons audio focus and hides the controls; pausing a playing video and reporting its
		// usage run through runOnIoRunnable.
		log.debug("VideoActivity onPause");

		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audio != null && audioFocusListener != null) {
			audio.abandonAudioFocus(audioFocusListener);
		}
		if (mediaController != null) {
			mediaController.hideControls();
		}
		flipboardManager.runOnIoRunnable(new Runnable() {
			@Override
			public void run() {
				if (videoView != null && videoView.isPlaying()) {
					videoView.pause();
					reportPlaybackUsage();
				}
			}
		});
		super.onPause();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Stores size and duration, fits the view, enables controls and starts the player;
		// usageReported and playbackStartTime are reset so each prepared playback can report once.
		videoHeight = mp.getVideoHeight();
		videoWidth = mp.getVideoWidth();
		duration = mp.getDuration();
		// Later size changes come to onVideoSizeChanged through this listener.
		mp.setOnVideoSizeChangedListener(this);
		mp.setScreenOnWhilePlaying(true);

		if (videoView != null) {
			int orientation = currentOrientation();
			videoView.setVideoSize(videoWidth, videoHeight, orientation);
			updateVastVisibility(orientation);
			mediaController.setEnabled(true);
			usageReported = false;
			playbackStartTime = System.currentTimeMillis();
			playedToEnd = false;
			videoView.start();

			// The busy view is hidden here only for a positive size; otherwise it waits for
			// onVideoSizeChanged.
			if (videoHeight > 0 && videoWidth > 0) {
				busyView.setVisibility(View.GONE);
			}
			prepared = true;
		}
	}

	@Override
	protected void onResume() {
		log.debug("VideoActivity onResume");

		super.onResume();

		// On a resume after the first, finish is called if playback never got ready; playback is
		// then set up again from videoUrl and the window is made fullscreen.
		if (!firstResume && !videoReady) {
			finish();
		}
		firstResume = false;

		startPlayback(Uri.parse(videoUrl));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the position only once a duration is known and pauses the player; it uses the same
		// key, vast_resume_position, that loadIntent reads from the intent.
		if (videoView != null && videoView.getDuration() > 0) {
			resumePosition = videoView.getCurrentPosition();
			videoView.pause();
			outState.putInt("vast_resume_position", resumePosition);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		log.debug("VideoActivity onStart");
		super.onStart();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Keeps the stored size current, hides the busy view once both sides are positive, and
		// refits the video for the current display shape.
		videoHeight = height;
		videoWidth = width;
		if (videoHeight > 0 && videoWidth > 0) {
			busyView.setVisibility(View.GONE);
		}

		int orientation = currentOrientation();
		videoView.setVideoSize(width, height, orientation);
		updateVastVisibility(orientation);
	}

	@Override
	public String getScreenName() {
		return "video";
	}
}
