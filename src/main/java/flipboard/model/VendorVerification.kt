/*
 * Holds nullable vendor verification data: script, URL, key and parameters.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class VendorVerification(
    val script: String?,
    val url: String?,
    val vendorKey: String?,
    val verificationParameters: String?
) : BaseFavorites()
