/*
 * Holds a section link's fields. Only remoteId is required; type defaults to TYPE_UNKNOWN and the
 * other fields default to null or false.
 */
package flipboard.model

open class ValidSectionLink(
    val remoteId: String,
    val type: String = TYPE_UNKNOWN,
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val referringText: String? = null,
    val referringTextLoc: IntArray? = null) {
    companion object {
        const val TYPE_UNKNOWN = "unknown"
    }
}
