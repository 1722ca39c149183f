/*
 * Drawable that plays an android.graphics.Movie. Each draw advances playback by the real time
 * elapsed since the previous draw, wrapped at the movie's duration, and renders that frame into an
 * offscreen RGB_565 bitmap. The bitmap is then scaled to cover the bounds and centered, so any
 * overflow is cropped evenly. While running, each draw posts an invalidateSelf 44 ms later, which
 * triggers the next draw. start begins this loop and stop ends it after the current frame.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import flipboard.service.FlipboardManager;

public class MovieDrawable extends Drawable implements Animatable {
	private final Movie movie;
	private final Bitmap frameBitmap;
	private final Canvas frameCanvas;
	private final int durationMs;
	private int playbackTime;
	private long lastFrameTime;
	private boolean playing;
	private Rect bounds;

	public MovieDrawable(Movie movie) {
		this.movie = movie;
		this.frameBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.RGB_565);
		this.frameCanvas = new Canvas(frameBitmap);
		this.durationMs = movie.duration();
		this.bounds = getBounds();
	}

	@Override
	public void draw(Canvas canvas) {
		long now = SystemClock.elapsedRealtime();
		// On the first draw lastFrameTime is 0, so the frame stays at its start. A zero duration
		// skips the modulo, which would otherwise divide by zero.
		if (this.durationMs > 0 && this.lastFrameTime > 0) {
			// For example, at 900 ms with 200 ms elapsed and a 1000 ms movie, playback wraps to
			// 100.
			this.playbackTime = (int) (this.playbackTime + (now - this.lastFrameTime)) % this.durationMs;
			this.movie.setTime(this.playbackTime);
		}
		this.movie.draw(this.frameCanvas, 0, 0);
		canvas.save();
		int boundsWidth = bounds.width();
		int boundsHeight = bounds.height();
		// The larger ratio makes the frame cover the bounds. For 200x100 bounds and a 100x100
		// movie, the scale is 2, the frame is 200x200, and the shift of (0, -50) crops 50 px from
		// the top and from the bottom.
		float scale = Math.max(boundsWidth / (float) movie.width(), boundsHeight / (float) movie.height());
		int frameWidth = (int) (movie.width() * scale);
		int frameHeight = (int) (movie.height() * scale);
		canvas.translate((boundsWidth - frameWidth) / 2, (boundsHeight - frameHeight) / 2);
		canvas.scale(scale, scale);
		canvas.drawBitmap(this.frameBitmap, 0, 0, null);
		canvas.restore();
		this.lastFrameTime = now;
		if (isRunning()) {
			// Schedule the next frame.
			FlipboardManager.requireInstance().postDelayed(new Runnable() {
				@Override
				public void run() {
					invalidateSelf();
				}
			}, 44L);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return movie.width();
	}

	@Override
	public int getIntrinsicHeight() {
		return movie.height();
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public boolean isRunning() {
		// A movie with no duration never counts as running, so still images do not schedule
		// repeated redraws.
		return movie.duration() > 0 && playing;
	}

	@Override
	public void start() {
		playing = true;
		// Invalidating starts the draw loop; stop only clears the flag, so the next draw does not
		// schedule another frame.
		invalidateSelf();
	}

	@Override
	public void stop() {
		playing = false;
	}
}
