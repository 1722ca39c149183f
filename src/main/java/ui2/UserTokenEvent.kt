/*
 * Push event pairing current and previous users with a possibly-null token.
 */
package ui2

import flipboard.service.User

class UserTokenEvent(private val current: User, private val old: User?, private val token: String?) : PushEvent()
