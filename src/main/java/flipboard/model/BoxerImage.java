/*
 * Describes an image with its pixel size, a reference size for its focus point, and alternates.
 * bestUrlForSize steps down to smaller alternates, biggest steps up to larger ones, and
 * getRelativeFocus divides the focus by the reference size.
 */
package flipboard.model;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

public class BoxerImage {
	@Expose public String url;
	@Expose public long width, height;
	@Expose public long refWidth, refHeight;
	@Expose public boolean graphic;
	@Expose public List<BoxerImage> alternates = Collections.emptyList();
	@Expose public Point focus;

	public String bestUrlForSize(int width, int height) {
		BoxerImage b = this;
		for (BoxerImage alternate: alternates) {
			// A candidate must be smaller than the current pick in both dimensions and above 0.75
			// of the target. Example: a 500x400 target with alternates 800x600 then 400x300 takes
			// 800x600, then rejects 400x300 because 300 is not above 300; list order matters.
			if (alternate.width < b.width && alternate.height < b.height && (alternate.width > width * .75) && (alternate.height > height * .75)) {
				b = alternate;
			}
		}
		return b.url;
	}

	public BoxerImage biggest() {
		BoxerImage b = this;
		for (BoxerImage alternate: alternates) {
			if (alternate.url != null && alternate.width > b.width && alternate.height > b.height) {
				b = alternate;
			}
		}
		return b;
	}

	public PointF getRelativeFocus() {
		if (focus == null || refWidth <= 0 || refHeight <= 0) {
			return null;
		}
		return new PointF((float) focus.x / refWidth, (float) focus.y / refHeight);
	}
}
