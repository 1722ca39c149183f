package flipboard.model.flapresponse

import json.BaseFavorites

/**
 * Response to an ad report.
 */
data class AdReportResponse(val success: Boolean, val code: Int, val time: Int, val presignedUrl: String?) : BaseFavorites()
