package flipboard.service

/**
 * A request holding a user session and an Account.
 */
class AccountRequest(user: UserSession2, val account: Account) : UserHolder(user)
