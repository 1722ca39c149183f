/*
 * Nests an ad reporting body under a single data property.
 */
package flipboard.model

data class AdReportingBodyFlapWrapper(
    val data: AdReportingBody
)
