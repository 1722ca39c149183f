/*
 * A concrete UserHolder that adds nothing beyond holding the given user.
 */
package flipboard.service

class SimpleUserHolder(user: User2) : UserHolder(user)
