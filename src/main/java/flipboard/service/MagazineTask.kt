package flipboard.service

internal class MagazineTask(user: UserSession2, val magazineRemoteId: String) : UserHolder(user)
