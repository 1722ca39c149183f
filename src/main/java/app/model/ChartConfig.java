/*
 * Holds chart settings: an enabled flag, three nullable Integer dimensions and a list of labelled
 * Double points.
 */
package app.model;

import app.core.ValuePair;

import java.util.List;

public class ChartConfig {
    public final boolean enabled;
    public final Integer width, depth, height;
    public final List<ValuePair<String, Double>> points;

    /**
     * Arguments come as width, height, depth, which differs from the field order, so callers must
     * pass height before depth.
     */
    public ChartConfig(boolean enabled, Integer width, Integer height, Integer depth,
                       List<ValuePair<String, Double>> points) {
        this.enabled = enabled;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.points = points;
    }
}
