/*
 * Deep-link data mapped from JSON keys by @SerialName, plus alias getters that read the same few
 * fields.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The Branch deep-link data of an invite link: the shared section and the user who shared it. */
@Serializable
data class BranchProperties(
    @SerialName("remote_id") val remoteId: String,
    @SerialName("section_title") val sectionTitle: String = "",
    @SerialName("from_user_name") val fromUserName: String = "",
    @SerialName("from_user_image") val fromUserImage: String? = null,
    @SerialName("from_user") val fromUser: String = "",
    @SerialName("~referring_link") val url: String? = null
) {
    /**
     * These getters only rename fields. topicId and sectionId return remoteId; title, topicTitle
     * and topicName return sectionTitle; userName, fullName and deepLinkProperty return
     * fromUserName.
     */
    val topicId: String get() = remoteId
    val sectionId: String get() = remoteId
    val title: String get() = sectionTitle
    val topicTitle: String get() = sectionTitle
    val topicName: String get() = sectionTitle
    val userName: String get() = fromUserName
    val fullName: String get() = fromUserName
    val deepLinkProperty: String get() = fromUserName
    val imageUrl: String? get() = fromUserImage
    val userFromId: String get() = fromUser
}
