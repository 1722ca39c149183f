/*
 * Records the personalize_for_you comm as seen; PersonalizeItemShowAction runs it on dismissal.
 */
package app.ads2

internal object MarkPersonalizeSeen : () -> Unit {
    override fun invoke() {
        UserCommSeenStore.setSeen("personalize_for_you", true)
    }
}
