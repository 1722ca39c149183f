package flipboard.model

import base.BaseFavorites

class VendorVerification(
    val script: String?,
    val url: String?,
    val vendorKey: String?,
    val verificationParameters: String?
) : BaseFavorites()
