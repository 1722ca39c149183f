/*
 * Classifies a packed color as light when its weighted RGB brightness exceeds 130.
 */
package ui.theme;

import android.graphics.Color;

public class ColorUtil {
    public static boolean isLightColor(int color) {
        // Example: white gives sqrt(65025 × 1.0) = 255, so it is light, while pure blue gives
        // sqrt(65025 × 0.068) ≈ 66.5, so it is dark.
        double luminance = Math.sqrt(Color.red(color) * Color.red(color) * 0.241
                + Color.green(color) * Color.green(color) * 0.691
                + Color.blue(color) * Color.blue(color) * 0.068);
        //Dark colors are below this luminance value
        double luminanceThreshold = 130;
        return luminance > luminanceThreshold;
    }
}
