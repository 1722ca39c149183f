package flipboard.service

import flipboard.activities.FlipboardActivity

/** Result of liking or unliking an item; a service that needs the user to log in again reports [onServiceError]. */
abstract class LikeItemCallback : FlapClient.FlapCallback<Map<String, Any>> {
    abstract fun getActivity(): FlipboardActivity

    open fun onServiceError(service: String, errorMessage: String) {
        onError(errorMessage)
    }

    fun onRelogin(service: String, errorMessage: String) = onServiceError(service, errorMessage)
}
