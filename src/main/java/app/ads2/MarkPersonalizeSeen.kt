package app.ads2

internal object MarkPersonalizeSeen : () -> Unit {
    override fun invoke() {
        UserCommSeenStore.shared.setSeen("personalize_for_you", true)
    }
}
