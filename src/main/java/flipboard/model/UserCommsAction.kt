/*
 * Holds a button action and checks it: URL and SEQUENCE need a non-null value, while CUSTOM needs
 * none.
 */
package flipboard.model

data class UserCommsAction(
    val type: UserCommsActionType,
    val value: String?
) {

    fun isValid(): Boolean {
        return type == UserCommsActionType.URL && value != null
                || type == UserCommsActionType.SEQUENCE && value != null
                || type == UserCommsActionType.CUSTOM
    }
}
