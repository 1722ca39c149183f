package flipboard.model.flapresponse

import flipboard.model.BaseFavorites

/**
 * Response to an ad report.
 */
data class AdReportResponse(val success: Boolean, val code: Int, val time: Int, val presignedUrl: String?) : BaseFavorites()
