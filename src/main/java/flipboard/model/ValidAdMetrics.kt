/*
 * Holds one optional tap-to-expand ad metric value, null by default.
 */
package flipboard.model

class ValidAdMetrics(
        val tapToExpand: String? = null
)
