package helpers

import flipboard.model.FirstRunSection
import userstate.UserStateHolder

/** The sections a new user starts with, from the server's first-launch config. */
object Defaults {
    val items: List<FirstRunSection>
        get() = UserStateHolder.getConfigFirstLaunch()?.DefaultSections ?: emptyList()
}
