/*
 * VideoView that measures itself at a width and height chosen by setVideoSize, reports playback
 * progress and buffering to listeners, and counts the time actually watched. Progress is polled
 * every 400 ms while the video plays, starting from start and stopping once playback ends or no
 * listener is left. Watch time adds the span between playStartTime and each pause. Seek-bar
 * touches pause and resume that timer, and a new URI resets it.
 */
package flipboard.gui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import flipboard.service.FlipboardManager;

/**
 * A VideoView with added features:
 * <ul>
 * <li>Custom video size control</li>
 * <li>Progress and buffering callbacks</li>
 * </ul>
 */
public class VideoPlayerView extends VideoView {
    /**
     * Default measured size until setVideoSize is called with nonzero video dimensions.
     */
    private int width = 480;
    private int height = 360;
    /**
     * Cached by start when a listener is set; pollProgress divides by it.
     */
    private int duration = -1;
    /**
     * A value of 0 means the watch timer is not running.
     */
    long playStartTime;
    private long watchedMillis;
    private final Handler handler = new Handler();
    private TouchListener touchListener;
    private ProgressListener progressListener;
    private BufferingListener bufferingListener;
    private final Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            pollProgress();
        }
    };

    public interface TouchListener {
        public void onTouch();
    }

    public interface ProgressListener {
        public void onProgress(int percent);
    }

    public interface BufferingListener {
        public void onBuffer(int percent);
    }

    public void setVideoSize(int videoWidth, int videoHeight, int potentialWidth) {
        if (videoWidth != 0 && videoHeight != 0) {
            // A value of 2 fits the video inside the screen in landscape. With a 1080x2400 screen,
            // a 1920x1080 video compares 1920*1080 = 2,073,600 with 1080*2400 = 2,592,000 and
            // becomes 1920x1080. A 3000x1000 video takes the first branch and becomes 2400x800.
            if (potentialWidth == 2) {
                int shortSide = Math.min(FlipboardManager.requireInstance().getScreenWidth(), FlipboardManager.requireInstance().getScreenHeight());
                int longSide = Math.max(FlipboardManager.requireInstance().getScreenWidth(), FlipboardManager.requireInstance().getScreenHeight());

                if ((videoWidth * shortSide) > (videoHeight * longSide)) {
                    width = longSide;
                    height = (longSide * videoHeight) / videoWidth;
                } else {
                    width = (videoWidth * shortSide) / videoHeight;
                    height = shortSide;
                }
            } else {
                // Otherwise the width is the screen's short side and the height keeps the aspect
                // ratio: with a 1080 px short side, a 1920x1080 video becomes 1080x607.
                width = Math.min(FlipboardManager.requireInstance().getScreenWidth(), FlipboardManager.requireInstance().getScreenHeight());
                height = (width * videoHeight) / videoWidth;
            }

            // A new layout pass is needed because onMeasure reports these fields.
            getHolder().setFixedSize(width, height);
            requestLayout();
            invalidate();
        }
    }

    /**
     * Reschedules itself only while playing with a listener present, so polling stops on its own.
     * For example, 30000 ms of a 120000 ms video reports 25 percent.
     */
    void pollProgress() {
        if (isPlaying() && (progressListener != null || bufferingListener != null)) {
            if (progressListener != null) {
                progressListener.onProgress(getCurrentPosition() * 100 / duration);
            }
            if (bufferingListener != null) {
                bufferingListener.onBuffer(getBufferPercentage());
            }
            handler.postDelayed(progressPoller, 400);
        }
    }

    /**
     * Adds the open play span to the total and closes it, so repeated calls do not count time
     * twice.
     */
    void pauseWatchTimer() {
        if (playStartTime != 0) {
            watchedMillis += SystemClock.elapsedRealtime() - playStartTime;
        }
        playStartTime = 0;
    }

    /**
     * Folds the running span into the total and restarts it from now, so the result is current
     * without counting any time twice.
     */
    public long getTotalWatchedTime() {
        if (playStartTime != 0) {
            long now = SystemClock.elapsedRealtime();
            watchedMillis += now - playStartTime;
            playStartTime = now;
        }
        return watchedMillis;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the view is always measured at the size set by
        // setVideoSize.
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchListener.onTouch();
        // Let the media controller handle the event as well.
        return false;
    }

    /**
     * Only touch and progress listeners are given here; a buffering listener is set through
     * setBufferingUpdateCallback.
     */
    public VideoPlayerView(Context context, TouchListener touchListener, ProgressListener progressListener) {
        super(context);
        this.touchListener = touchListener;
        this.progressListener = progressListener;
    }

    @Override
    public void pause() {
        super.pause();
        pauseWatchTimer();
    }

    public void setBufferingUpdateCallback(BufferingListener callback) {
        bufferingListener = callback;
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
        // Find the seek bar by id so that seeking is excluded from the total watch time.
        SeekBar seekBar = (SeekBar) controller.findViewById(
                getResources().getIdentifier("mediacontroller_progress", "id", "android"));
        // Touching down on the seek bar stops the watch timer, and lifting or cancelling restarts
        // it from now.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    pauseWatchTimer();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    playStartTime = SystemClock.elapsedRealtime();
                }
                // Let the seek bar and the controller handle the event as well.
                return false;
            }
        });
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        // A new video resets both the total and the running span.
        watchedMillis = playStartTime = 0;
    }

    @Override
    public void start() {
        // Ignored while already playing, so repeated calls neither reset the timer nor start a
        // second poll loop.
        if (!isPlaying()) {
            super.start();
            if (progressListener != null || bufferingListener != null) {
                // Duration is read after playback starts and cached for the percent calculation in
                // pollProgress.
                duration = getDuration();
                pollProgress();
            }
            playStartTime = SystemClock.elapsedRealtime();
        }
    }
}
