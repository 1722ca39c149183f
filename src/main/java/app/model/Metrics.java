/*
 * Holds one result set whose rank, labels, bounds, values and groups are set once by the
 * constructor.
 */
package app.model;

import java.util.List;
import java.util.Map;

public class Metrics {
    public final Integer rank;
    public final List<String> labels;

    public final Double maxValue;
    public final Double minValue;
    public final Map<String, List<Double>> valueGroups;
    public final List<Double> values;
    /**
     * timestamp stays null and duration stays 0 until assigned after construction.
     */
    public Long timestamp;
    public long duration;

    /**
     * minValue comes before maxValue in the argument list.
     */
    public Metrics(Integer rank,
                   Double minValue, Double maxValue, List<String> labels,
                   List<Double> values, Map<String, List<Double>> valueGroups){
        this.rank = rank;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.labels = labels;
        this.values = values;
        this.valueGroups = valueGroups;
    }
}
