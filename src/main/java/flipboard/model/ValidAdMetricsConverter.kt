/*
 * Converts AdMetricValues to ValidAdMetrics by copying its tap_to_expand value.
 */
package flipboard.model

fun AdMetricValues.toValidAdMetrics() = ValidAdMetrics(tap_to_expand)
