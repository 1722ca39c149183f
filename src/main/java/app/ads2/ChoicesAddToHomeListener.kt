/*
 * Adds the chosen topics' sections to the user's favorites with the "local_prompt" source, using
 * subscribeOnIo and observeOnMainThread, and subscribes with no callbacks.
 */
package app.ads2

import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.service.User2 as UserSession2

internal class ChoicesAddToHomeListener(private val user: UserSession2): (Set<TopicInfo>) -> Unit {
    override fun invoke(addToHomeChoices: Set<TopicInfo>) {
        addToHomeChoices
                .map { user.getSectionById(it.remoteid) }
                .run { FavoritesManager.addFavorites(this, "local_prompt").subscribeOnIo().observeOnMainThread().subscribe() }
    }
}
