package app.ads2

import flipboard.service.GlobalPrefs

/** The user's progress through onboarding (0 = not started, 3 = finished), kept in the global preferences. */
object OnboardingStateStore {
    private const val KEY_ONBOARDING_STATE = "onboarding_state"
    const val STATE_DONE = 3

    @JvmStatic
    fun getOnboardingState(): Int = GlobalPrefs.getPrefs().getInt(KEY_ONBOARDING_STATE, 0)

    @JvmStatic
    fun setOnboardingState(state: Int) {
        GlobalPrefs.getPrefs().edit().putInt(KEY_ONBOARDING_STATE, state).apply()
    }

    @JvmStatic
    fun isOnboardingDone(): Boolean = getOnboardingState() >= STATE_DONE
}
