package flipboard.model.flapresponse

/** Server answer to a username availability check: the [username] asked about and whether it is [available]. */
class CheckUsernameResponse(val username: String? = null, val available: Boolean = false) : FlipboardBaseResponse()
