/*
 * Plays one video from a URL into a TextureView inside a black FrameLayout, with an optional
 * volume icon in the bottom-start corner that toggles mute. A player is built by prepare, either
 * from setVideoUrl or once the TextureView's surface becomes available. Preparing is asynchronous:
 * the prepared listener records the video size, applies the scale transform and starts playback
 * when the page is active and autoPlay is on. Each transition is stored in the integer
 * playbackState and also posted as a VideoStateEvent on stateSubject. While playing with a
 * DurationCallback set, a 400 ms timer reports percent progress and watched time accumulates. The
 * player is released when the surface is destroyed, the view detaches or the activity stops, and
 * prepared again when the activity starts.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import listeners.ActiveStateListener;

import app.android.util.ForegroundTracker;

import androidx.core.content.ContextCompat;

import flipboard.toolbox.usage.UsageEvent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import json.JsonUtil;

import app.ads2.CrashReporter;

import app.res3.ColorIds;
import app.res3.ColorRes2;
import app.res3.DrawableIds;
import app.res3.StyleableIds;

import events.EditionChangedEvent;
import rx.BindTransformers;
import rxsupport.StateSubject;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

@SuppressWarnings("WeakerAccess")
public class FLFlippableVideoView extends FrameLayout implements ActiveStateListener {
    /**
     * Wraps a VideoState so it can be posted on stateSubject; subscribers receive it through
     * getVideoStateObservable.
     */
    public static class VideoStateEvent extends StateSubject.Event<VideoState> {
        public VideoStateEvent(VideoState value) {
            super(value);
        }
    }

    private TextureView textureView;
    private FLChameleonImageView iconView;

    /**
     * Every transition posts here: prepare, the prepared, completion, error and info listeners,
     * play and pause.
     */
    StateSubject<FLFlippableVideoView.VideoStateEvent, VideoState> stateSubject = new StateSubject<>();

    private String videoUrl;
    private boolean cropToFit = false;
    boolean autoPlay = false;
    boolean looping = false;
    boolean muted = false;
    boolean pageActive;
    /**
     * Created from the TextureView's SurfaceTexture once it is available, and released and nulled
     * when it is destroyed. prepare(true) does nothing while it is null.
     */
    Surface surface = null;
    private boolean shouldTransform = true;
    private Matrix transformMatrix = new Matrix();
    MediaPlayer mediaPlayer = null;
    /**
     * Codes assigned in this class: -1 after an IOException or player error, 0 idle or released, 1
     * preparing, 2 prepared, 3 playing, 4 paused, 6 completed. Of these, isReadyToPlay accepts 2,
     * 3, 4 and 6.
     */
    int playbackState = 0;
    /**
     * Set by updateTransform and stays 0 until the first transform; exposed through
     * getScaledHeight.
     */
    private int scaledHeight = 0;
    private int videoWidth, videoHeight;
    /**
     * Captured from the first player, then handed to every later player, so re-prepared players
     * keep the same audio session id.
     */
    private int audioSessionId = 0;
    int loopCount = 0;
    private Disposable progressTimer = null;
    /**
     * 0 means no play segment is being timed; otherwise it holds the elapsedRealtime at which the
     * current segment began.
     */
    private long watchStartMillis;
    /**
     * Running total of milliseconds across all finished play segments.
     */
    private long watchedMillis;

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read before the child views exist; a.recycle() returns the TypedArray
        // once all four flags are copied.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.FLFlippableVideoView);
        cropToFit = a.getBoolean(StyleableIds.FLFlippableVideoView_cropToFit, false);
        autoPlay = a.getBoolean(StyleableIds.FLFlippableVideoView_autoPlay, false);
        looping = a.getBoolean(StyleableIds.FLFlippableVideoView_looping, false);
        muted = a.getBoolean(StyleableIds.FLFlippableVideoView_muted, false);
        a.recycle();
        setBackgroundColor(0xFF000000);
        playbackState = 0;
        videoWidth = 0;
        videoHeight = 0;
        textureView = new TextureView(getContext());
        iconView = new FLChameleonImageView(getContext());
        // The same padding goes on all four sides of the volume icon.
        int padding = (int) (getContext().getResources().getDimensionPixelSize(DrawableIds.volumeIconPadding));
        iconView.setPadding(padding, padding, padding, padding);
        iconView.setDefaultAndPressedColors(ContextCompat.getColor(getContext(), ColorRes2.volumeIconColor), ContextCompat.getColor(getContext(), ColorRes2.volumeIconPressedColor));
        iconView.setOnClickListener(clickListener);
        // The icon stays hidden until setIconVisible(true) is called.
        iconView.setVisibility(GONE);
        textureView.setOpaque(false);
        // The surface listener drives preparation, because a visible player needs a Surface before
        // prepare(true) proceeds.
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        addView(textureView);
        // The icon is added after the TextureView, so it draws on top of the video.
        addView(iconView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
    }

    private synchronized boolean isReadyToPlay() {
        // Rejects a missing player and the idle (0), preparing (1) and error (-1) states, so start
        // and pause are only called on a prepared player.
        return mediaPlayer != null && playbackState != -1 && playbackState != 0 && playbackState != 1 && playbackState != 5;
    }

    private synchronized boolean isMediaPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * When isWindowVisible is true the player is attached to the current surface, so it returns
     * early with no surface. When false, the player is prepared without a surface, and
     * onSurfaceTextureAvailable attaches one later through setSurface. Any previous player is
     * released first, so at most one player exists.
     */
    private synchronized void prepare(boolean isWindowVisible) {
        // A surface is required when it is to be attached, and there must be a video URL.
        if ((isWindowVisible && surface == null) || !hasVideoUrl()) return;

        //  Prepare a MediaPlayer that is attached to our surface
        releasePlayer();

        try {
            mediaPlayer = new MediaPlayer();
            if (audioSessionId != 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            } else {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }

            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            if (isWindowVisible) mediaPlayer.setSurface(surface);
            if (videoUrl != null) {
                mediaPlayer.setDataSource(getContext(), Uri.parse(videoUrl));
                mediaPlayer.setOnInfoListener(infoListener);
                if (bufferingListener != null) mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            }

            // The result arrives later in preparedListener or errorListener. playbackState becomes
            // 1 only once preparation has actually started.
            mediaPlayer.prepareAsync();
            playbackState = 1;
            stateSubject.post(new VideoStateEvent(VideoState.Preparing));
        } catch (IOException ex) {
            // A failed data source leaves playbackState at -1 and posts no event.
            playbackState = -1;
        }
    }

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        // A new Surface is built from each new texture. With no player yet, a full prepare runs;
        // otherwise the existing player, possibly prepared without a surface, is redirected to it.
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            surface = new Surface(surfaceTexture);
            if (videoUrl != null) {
                synchronized (FLFlippableVideoView.this) {
                    if (mediaPlayer == null) {
                        prepare(true);
                    } else {
                        mediaPlayer.setSurface(surface);
                    }
                }
            }
        }

        // Releases the Surface and the player together. Returning true lets the TextureView
        // release the SurfaceTexture itself.
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            if (surface != null) {
                surface.release();
            }
            surface = null;
            releasePlayer();
            return true;
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * Cancels all scheduled update tasks.
     */
    private void cancelProgressUpdates() {
        // Called before the timer is disposed, so the segment since play started is added to
        // watchedMillis.
        accumulateWatchedTime();

        if (progressTimer != null) {
            progressTimer.dispose();
            progressTimer = null;
        }
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaPlayer) {
            playbackState = 2;
            setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            // The video size must be stored first, because updateTransform divides by it.
            if (shouldTransform) updateTransform();
            stateSubject.post(new VideoStateEvent(VideoState.Prepared));

            // Auto-play happens only if the page is active when preparation finishes; setActive
            // covers the case where activation comes later.
            if (pageActive && autoPlay) {
                if (hasVideoUrl()) play();
            }
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            setVideoSize(width, height);
            if (shouldTransform) updateTransform();
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (durationCallback != null) {
                // Reports 100 before deciding whether to loop, so the callback sees completion on
                // every pass.
                durationCallback.onPercentChanged(100);
            }

            // A loop restarts the same player without changing playbackState or stopping the
            // progress timer; only loopCount records it.
            if (pageActive && looping) {
                loopCount++;
                mediaPlayer.start();
            } else {
                playbackState = 6;
                cancelProgressUpdates();
                stateSubject.post(new VideoStateEvent(VideoState.Completed));
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            playbackState = -1;
            stateSubject.post(new VideoStateEvent(VideoState.Error));
            // Returning true marks the error as handled, so MediaPlayer does not also invoke the
            // completion listener.
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener;

    /**
     * Only players created after this call get the listener, because prepare attaches it; set it
     * before setVideoUrl.
     */
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener bufferingListener) {
        this.bufferingListener = bufferingListener;
    }

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    stateSubject.post(new VideoStateEvent(VideoState.Buffering));
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    stateSubject.post(new VideoStateEvent(VideoState.Buffered));
                    break;
            }
            // Only buffering start and end are turned into events; other info codes are ignored.
            return false; //Do not consume the event.
        }
    };

    public int getScaledHeight() {
        return scaledHeight;
    }

    boolean hasVideoUrl() {
        return videoUrl != null;
    }

    /**
     * Plays on activation only with autoPlay on; otherwise it pauses, and pause does nothing
     * unless the player is actually playing.
     */
    @Override
    public boolean setActive(boolean active) {
        pageActive = active;
        if (autoPlay && active) play();
        else pause();
        return active;
    }

    public synchronized int getCurrentPosition() {
        // Returns -1 when there is no player, which the progress timer's duration check relies on.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    public synchronized int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : -1;
    }

    public int getLoopCount() {
        return loopCount;
    }

    @SuppressWarnings("unused")
    public long getTotalWatchedTime() {
        // Closes the running segment first, so the total includes time played up to now; timing
        // stops until play restarts it.
        accumulateWatchedTime();
        return watchedMillis;
    }

    public Observable<VideoStateEvent> getVideoStateObservable() {
        return stateSubject.events();
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    public synchronized void pause() {
        // Only a prepared, playing player is paused, so repeated calls post Paused once.
        if (isReadyToPlay() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playbackState = 4;
            stateSubject.post(new VideoStateEvent(VideoState.Paused));
            cancelProgressUpdates();
        }
    }

    synchronized void releasePlayer() {
        cancelProgressUpdates();
        if (mediaPlayer != null) {
            // Resets before release and returns to state 0, so isReadyToPlay is false until a new
            // prepare completes.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            playbackState = 0;
        }
    }

    public void resetLoopCount() {
        loopCount = 0;
    }

    public synchronized void seekTo(int ms) {
        if (mediaPlayer != null) mediaPlayer.seekTo(ms);
    }

    /**
     * Scales the TextureView content around its center to match the video's aspect ratio. Example,
     * 1080x1080 view, 1920x1080 video (aspect 1.778): with cropToFit, scaledWidth = 1920 and
     * scaledHeight = 1080, so x scales by 1.778 and the sides are cropped. Without it, scaledWidth
     * = 1080 and scaledHeight = 1080 / 1.778 = 607, so y scales by 0.562 and the video is
     * letterboxed.
     */
    synchronized void updateTransform() {
        int width = textureView.getWidth();
        int height = textureView.getHeight();
        int scaledWidth;
        scaledHeight = height;
        float texture_aspect = (float) width / height;
        float video_aspect_ratio = (float) videoWidth / videoHeight;

        if (cropToFit && video_aspect_ratio > texture_aspect) {
            scaledWidth = (int) (video_aspect_ratio * scaledHeight);
        } else {
            scaledWidth = width;
            scaledHeight = (int) (scaledWidth / video_aspect_ratio);
        }

        // reset clears the previous transform before the new scale is applied around the center
        // point.
        transformMatrix.reset();
        transformMatrix.setScale(
                (float) scaledWidth / width,
                (float) scaledHeight / height,
                width / 2,
                height / 2
        );
        textureView.setTransform(transformMatrix);
    }

    public synchronized void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // When the foreground tracker reports that the activity has started or stopped, prepare or release the player.
        ForegroundTracker.INSTANCE.getEvents().compose(BindTransformers.forView(this)).subscribe(new EditionChangedEvent<Object>() {
            @Override
            public void onNext(Object object) {
                super.onNext(object);

                if (object instanceof ForegroundTracker.ActivityEvent.ActivityStarted) {
                    prepare(true);
                } else if (object instanceof ForegroundTracker.ActivityEvent.ActivityStopped) {
                    releasePlayer();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // releasePlayer also cancels progress updates, so the first call only makes the order
        // explicit before super runs.
        cancelProgressUpdates();
        releasePlayer();
        super.onDetachedFromWindow();
    }

    /**
     * Before the video size is known, measuring is left to FrameLayout. Afterward, an
     * unconstrained side follows the video aspect ratio. Example: width EXACTLY 1080, height
     * AT_MOST 2000, video 1920x1080 gives height = 1080 * 1080 / 1920 = 607, then min(607, 2000) =
     * 607.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth > 0 && videoHeight > 0) {

            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            int width;
            int height;

            if (widthSpecMode == MeasureSpec.EXACTLY) {
                width = widthSpecSize;

                if (heightSpecMode == MeasureSpec.EXACTLY) {
                    height = heightSpecSize;
                } else {
                    height = width * videoHeight / videoWidth;
                    if (heightSpecMode == MeasureSpec.AT_MOST) height = Math.min(height, heightSpecSize);
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                height = heightSpecSize;
                width = height * videoWidth / videoHeight;

                if (widthSpecMode == MeasureSpec.AT_MOST) width = Math.min(width, widthSpecSize);
            } else {
                // With neither side exact, the video's own pixel size is used, clamped by any
                // AT_MOST limits.
                width = videoWidth;
                if (widthSpecMode == MeasureSpec.AT_MOST) width = Math.min(width, widthSpecSize);
                height = videoHeight;
                if (heightSpecMode == MeasureSpec.AT_MOST) height = Math.min(height, heightSpecSize);
            }

            if (textureView != null) {
                // The texture fills the chosen size exactly, while the icon may be at most that
                // size.
                textureView.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                );
            }

            iconView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
            );

            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setIconVisible(boolean visible) {
        iconView.setVisibility(visible ? VISIBLE : GONE);
    }

    public synchronized void play() {
        if (isReadyToPlay()) {
            // The mute state is reapplied on every play, because the player may be new since the
            // last volume change.
            setVolumeAndIcon(muted);
            if (shouldTransform) updateTransform();
            mediaPlayer.start();
            playbackState = 3;
            stateSubject.post(new VideoStateEvent(VideoState.Playing));

            if (durationCallback != null) {
                // Progress tracking starts only if start actually put the player into the playing
                // state.
                if (isMediaPlaying()) {
                    // Cancelling first closes any earlier segment and timer, so one timer runs at
                    // a time and time is not counted twice.
                    cancelProgressUpdates();
                    watchStartMillis = SystemClock.elapsedRealtime();
                    final long interval = 400;
                    // Flowable.interval ticks on RxJava's computation scheduler by default, so the
                    // synchronized getters are used. onBackpressureDrop discards ticks the
                    // consumer cannot keep up with.
                    progressTimer = io.reactivex.rxjava3.core.Flowable.interval(interval, TimeUnit.MILLISECONDS)
                            .onBackpressureDrop()
                            .subscribe(new io.reactivex.rxjava3.functions.Consumer<Object>() {
                                @Override
                                public void accept(Object o) {
                                    int totalDuration = getDuration();
                                    if (totalDuration > 0) {
                                        int position = getCurrentPosition();

                                        // Integer percent; for example position 30000 ms of 120000
                                        // ms gives 25. Values outside 0 to 100 go to CrashReporter
                                        // instead of the callback.
                                        int percentageCompleted = (position * 100) / totalDuration;

                                        if (percentageCompleted < 0 || percentageCompleted > 100) {
                                            CrashReporter.recordException(new IllegalStateException("Position percentage is wrong. Current " + getCurrentPosition() + " Position " + totalDuration), JsonUtil.toJson(UsageEvent.EventCategory.item));
                                        } else if (durationCallback != null && mediaPlayer != null) {
                                            durationCallback.onPercentChanged(percentageCompleted);
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The icon and volume are switched to the opposite state first, then the field is
            // flipped to match.
            setVolumeAndIcon(!muted);
            muted = !muted;
        }
    };

    private synchronized void setVolumeAndIcon(boolean muted) {
        if (muted) {
            iconView.setImageResource(ColorIds.volumeOffIcon);
            if (mediaPlayer != null) mediaPlayer.setVolume(0f, 0f);
        } else {
            iconView.setImageResource(ColorIds.volumeOnIcon);
            if (mediaPlayer != null) mediaPlayer.setVolume(1f, 1f);
        }
    }

    private void accumulateWatchedTime() {
        // Adds the open segment and then zeroes the start, so repeated calls do not double count.
        // Example: start 1000, now 4500 adds 3500 ms.
        if (watchStartMillis != 0) {
            watchedMillis += (SystemClock.elapsedRealtime() - watchStartMillis);
        }

        watchStartMillis = 0;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
    }

    public DurationCallback durationCallback;

    public void setDurationCallback(DurationCallback durationCallback) {
        this.durationCallback = durationCallback;
    }

    @Override
    public void setForeground(Drawable foreground) {
        super.setForeground(foreground);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setPageActive(boolean pageActive) {
        this.pageActive = pageActive;
    }

    public void setShouldTransform(boolean shouldTransform) {
        this.shouldTransform = shouldTransform;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * videoUrl must be non-null, or equalsIgnoreCase throws. A URL that differs only in letter
     * case counts as unchanged and does not re-prepare; otherwise a surface is attached only if
     * one already exists.
     */
    public void setVideoUrl(String videoUrl) {
        if (!videoUrl.equalsIgnoreCase(this.videoUrl)) {
            this.videoUrl = videoUrl;
            prepare(surface != null);
        }
    }


    /**
     * Receives integer percentages from 0 to 100 from the progress timer and from the completion
     * listener.
     */
    public interface DurationCallback {
        /**
         * Will call this callback with the percentage of where we currently are in the video. Both when viewing and when completed.
         *
         * @param percentage the percentage
         */
        void onPercentChanged(int percentage);
    }

    public enum VideoState {
        Preparing, Prepared, Playing, Paused, Stopped, Completed, Error, Buffering, Buffered
    }
}
