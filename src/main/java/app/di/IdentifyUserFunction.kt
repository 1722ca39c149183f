/*
 * Adapts a two-string callback into storing a user id, then a user name, in UserStateHolder.
 */
package app.di

import userstate.UserStateHolder

internal object IdentifyUserFunction : Function2<String, String, Unit> {
    override fun invoke(p1: String, p2: String) {
        UserStateHolder.setUserId(p1)
        UserStateHolder.setUserName(p2)
    }
}
