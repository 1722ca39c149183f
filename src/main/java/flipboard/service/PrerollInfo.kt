package flipboard.service

import android.net.Uri
import flipboard.toolbox.usage.UsageEvent

/**
 * Holds information regarding a preroll, This will get updated as we learn about the preroll as adTagUri
 */
data class PrerollInfo(
    val reason: UsageEvent.PrerollReason,
    var adTagUri: Uri? = null
)
