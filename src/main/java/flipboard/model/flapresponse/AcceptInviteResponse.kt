package flipboard.model.flapresponse

/** Server answer to accepting an invitation to contribute to a magazine. */
class AcceptInviteResponse(
    val results: List<flipboard.model.TocSection>? = null,
    val created: Boolean = false
) : FlipboardBaseResponse()
