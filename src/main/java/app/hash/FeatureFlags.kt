package app.hash

import ki.NglExperiment

/** Switches for features that are only on in some builds or experiments. */
object FeatureFlags {
    val isNglFeedEnabled: Boolean
        get() = NglExperiment.isEnabled
}
