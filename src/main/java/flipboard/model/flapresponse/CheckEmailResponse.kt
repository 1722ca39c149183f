/*
 * Email check result: a validity flag that defaults to false, and an error code with two named
 * values.
 */
package flipboard.model.flapresponse

import flipboard.model.BaseFavorites

class CheckEmailResponse(val valid: Boolean = false, val errorcode: Int) : BaseFavorites() {
	companion object {
		const val ERRORCODE_INVALID_EMAIL_ADDRESS = 3108
		const val ERRORCODE_ACCOUNT_ALREADY_EXISTS = 3109
	}
}
