/*
 * Maps animation progress to a curve that rises quadratically to 1 at x = 0.7, then with the
 * default factor 0.7 (offset 0.15) dips to 0.85 at x = 0.85 and climbs back to 1 at x = 1.
 */
package flipboard.app.flipping;

import android.view.animation.Interpolator;

public class DecelerateFlipInterpolator implements Interpolator {
    private final float factor;
    private final float offset;

    public DecelerateFlipInterpolator() {
        this(0.7f);
    }

    public DecelerateFlipInterpolator(float factor) {
        this.factor = factor;
        this.offset = (1.0f - factor) / 2.0f;
    }

    @Override
    public float getInterpolation(float x) {
        // The split point is fixed at 0.7 whatever the factor; both branches give 1.0 there with
        // the default factor, since (0.7/0.7)² = 1 and 0.85 + 0.15²/0.15 = 1.
        if (((double) x) < 0.7d) {
            return (x / this.factor) * (x / this.factor);
        }
        return (float) (((double) (1.0f - this.offset)) + (Math.pow((double) ((x - 1.0f) + this.offset), 2.0d) * ((double) (1.0f / this.offset))));
    }
}
