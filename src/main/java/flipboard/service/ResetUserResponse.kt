package flipboard.service

/**
 * A response holding an action.
 */
data class ResetUserResponse(private val action: String? = null) {
    /**
     * True if the action is "resetUser".
     */
    val isResetUser
        get() = action == "resetUser"
}
