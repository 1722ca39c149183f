package flipboard.model.flapresponse

/** Server answer to accepting an invitation to contribute to a magazine. */
class AcceptInviteResponse : FlipboardBaseResponse()
