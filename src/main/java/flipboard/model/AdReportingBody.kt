/*
 * Holds nullable ad details for reporting, along with a wrapper that nests them under data.
 */
package flipboard.model

data class AdReportingBody(
    val title: String?,
    val description: String?,
    val advertiser: String?,
    val network: String?,
    val imageURL: String?,
    val clickURL: String?,
    val impressionURL: String?,
    val flintAdId: String?,
    val flintOrderId: String?,
    val gamUnitId: String?
) {
    /**
     * Marked transient so that serializing the body skips the wrapper, which points back to it.
     */
    @Transient
    val wrapper = AdReportingBodyFlapWrapper(this)
}
